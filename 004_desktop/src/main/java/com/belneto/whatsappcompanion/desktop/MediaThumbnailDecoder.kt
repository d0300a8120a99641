/*
 * Builds a thumbnail bitmap for one chat message by fetching and decoding the bytes at its
 * thumbnail URL. If that fails for non-video media, it stores the full media file locally and
 * decodes a thumbnail from that file.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.ImageBitmap

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.fetchMediaBytes

import java.io.File

/** Loads a thumbnail bitmap from mediaThumbnailUrl; non-video media fall back to a stored full download. */
internal class MediaThumbnailDecoder(
    private val mediaType: String,
    private val config: AuthConfig,
    private val message: ChatMessage,
) {
    suspend fun decode(): ImageBitmap? {
        // Videos stop after the thumbnail attempt: a null fetch or a failed decode returns null
        // without the file fallback.
        if (mediaType == "video") {
            return fetchMediaBytes(config, mediaThumbnailUrl(message))?.let { bytes ->
                decodeEncodedImage(bytes)
            }
        }
        fetchMediaBytes(config, mediaThumbnailUrl(message))?.let { bytes ->
            decodeEncodedImage(bytes)?.let { return it }
        }
        val localFile: File = DesktopMediaStore.fetchAndStore(config, message) ?: return null
        return decodeImageThumbnail(localFile)
    }
}
