package com.belneto.whatsappcompanion

/** Everything read back out of a volume. */
data class FcaVolumeContents(
    val header: FcaHeader,
    val manifest: FcaManifest,
    val chats: List<FcaChatInput>,
)
