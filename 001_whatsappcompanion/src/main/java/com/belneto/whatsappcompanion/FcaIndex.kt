package com.belneto.whatsappcompanion

/** An archive's present and missing volumes and its chats. */
data class FcaIndex(
    val archiveId: String,
    val volumeTotal: Int,
    val present: List<FcaVolumeSpan>,
    val missing: List<FcaMissingVolume>,
    val chats: List<FcaManifestChat>,
) {
    /**
     * True when no volume is listed missing; volumeTotal and present are not consulted.
     */
    val isComplete: Boolean get() = missing.isEmpty()
}
