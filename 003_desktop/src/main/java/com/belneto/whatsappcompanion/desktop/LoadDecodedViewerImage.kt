package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.toComposeImageBitmap
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage

/**
 * Returns null when no bytes are obtained; decoding is then not attempted.
 */
internal suspend fun loadDecodedViewerImage(
    config: AuthConfig?,
    message: ChatMessage,
    id: String,
): DecodedViewerImage? {
    val bytes = if (config != null) {
        // A null fetch result returns null without trying the local copy.
        DesktopMediaStore.fetchAndStore(config, message)?.readBytes()
    } else {
        // Without a config, fall back to a locally stored copy of the media.
        val type = message.media?.type?.ifBlank { "attachment" } ?: "attachment"
        DesktopMediaStore.getLocalFile(message.messageId, type)?.readBytes()
    } ?: return null
    return decodeViewerImage(id, bytes)
}

/**
 * Decodes [bytes] upright (EXIF orientation applied) into a viewer image for message [id], or
 * null when the bytes cannot be decoded.
 */
internal fun decodeViewerImage(id: String, bytes: ByteArray): DecodedViewerImage? {
    val image = decodeEditorBase(bytes) ?: return null
    return DecodedViewerImage(id, image.toComposeImageBitmap(), image.width, image.height)
}
