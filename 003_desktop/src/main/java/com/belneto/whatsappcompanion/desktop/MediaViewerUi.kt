package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage

/**
 * Every field is a val, so any change means a new instance, such as one made with copy().
 * Data-class equality compares every field, including store, editor and imageTools. The defaults
 * describe a closed viewer: no current message, no fetch in flight, page numbering starting at 1,
 * and zero canvas and image sizes.
 */
data class MediaViewerUi(
    val open: Boolean = false,
    val sessionNumber: Int = 0,
    val openedChatId: String? = null,
    val openedEpoch: Int = 0,
    val openedGeneration: Int = 0,
    val current: ChatMessage? = null,
    val store: MediaViewerStore = MediaViewerStore(),
    /** True when the viewer shows a single item. */
    val singleItem: Boolean = false,
    val fetchStatus: OlderFetchStatus = OlderFetchStatus.Idle,
    val seenNextCursors: Set<String> = emptySet(),
    /** Next cursor to fetch. */
    val pendingNextCursor: String? = null,
    val didNullFetch: Boolean = false,
    val nextFetchPageNumber: Int = 1,
    val totalPagesFetched: Int = 0,
    val consecutiveEmptyCountingPages: Int = 0,
    val fetchInFlight: Boolean = false,
    /** Set while an export is in progress. */
    val exportBusy: Boolean = false,
    val notice: MediaViewerNotice? = null,

    // Window chrome.
    val alwaysOnTop: Boolean = false,
    val showGrid: Boolean = false,

    // Canvas transform, plus the canvas and image sizes it is fitted against.
    // `zoomIsFit` means the zoom follows the fit scale.
    val zoom: Float = 1f,
    val zoomIsFit: Boolean = true,
    val panX: Float = 0f,
    val panY: Float = 0f,
    val rotation: Int = 0,
    val canvasW: Float = 0f,
    val canvasH: Float = 0f,
    val imageW: Int = 0,
    val imageH: Int = 0,

    // Image editor state.
    val editor: MediaImageEditorState = MediaImageEditorState(),

    // Image tools state.
    val imageTools: MediaViewerImageToolsState = MediaViewerImageToolsState()
)
