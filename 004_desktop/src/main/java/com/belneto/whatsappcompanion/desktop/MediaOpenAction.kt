/*
 * Opens a chat message's image in a viewer when invoked, for example as a click callback. It
 * clears any earlier error, then in the given scope looks up the decoded image in
 * DesktopMediaCache by message id. On a miss it fetches the file through DesktopMediaStore and
 * decodes it with Skia. Success fills the caption and image states, and failure sets the shared
 * error state.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

private class MediaOpenAction(
    private val scope: CoroutineScope,
    private val mediaOpenError: MutableState<String?>,
    private val message: ChatMessage,
    private val authConfig: AuthConfig,
    private val viewerDescription: MutableState<String?>,
    private val viewerImage: MutableState<ImageBitmap?>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before launching so a stale error from an earlier attempt does not stay visible
        // while this one runs.
        mediaOpenError.value = null
        scope.launch {
            var fullImage = DesktopMediaCache.get(message.messageId)
            if (fullImage == null) {
                // Fetching and decoding run on the IO dispatcher; a null file and any throwable
                // from decoding both give null.
                fullImage = withContext(Dispatchers.IO) {
                    val file = DesktopMediaStore.fetchAndStore(authConfig, message)
                    if (file != null) {
                        try {
                            val skiaImage = Image.makeFromEncoded(file.readBytes())
                            skiaImage.toComposeImageBitmap()
                        } catch (_: Throwable) {
                            null
                        }
                    } else {
                        null
                    }
                }
                // Only images that decoded are cached, so a failed open is tried again on the next
                // call.
                fullImage?.let { DesktopMediaCache.put(message.messageId, it) }
            }
            if (fullImage != null) {
                viewerDescription.value = message.media?.caption
                viewerImage.value = fullImage
            } else {
                mediaOpenError.value = "无法打开"
            }
        }
    }
}
