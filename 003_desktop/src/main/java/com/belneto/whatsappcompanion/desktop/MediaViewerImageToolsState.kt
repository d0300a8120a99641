package com.belneto.whatsappcompanion.desktop

/** State of the media viewer's image tools. */
data class MediaViewerImageToolsState(
    val session: Int = -1,
    val cache: Map<String, List<OverlayBlock>> = emptyMap(),
    val inFlight: Set<String> = emptySet(),
    val overlayFor: String? = null,
    val panelFor: String? = null,
    val error: OverlayError? = null,
    val errorFor: String? = null,
    val forward: ForwardPickerState? = null,
    val panelFocused: Boolean = false,
    val copyResult: Boolean? = null,
    val copyResultFor: String? = null,
)
