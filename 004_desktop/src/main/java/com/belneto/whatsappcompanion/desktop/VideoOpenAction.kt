/*
 * Opens a message's video through DesktopVideoPlayer when invoked. While the open call runs, the
 * message id is kept in openingVideoId. The shared error state is set if the call returns false or
 * throws.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class VideoOpenAction(
    private val message: ChatMessage,
    private val scope: CoroutineScope,
    private val mediaOpenError: MutableState<String?>,
    private val openingVideoId: MutableState<String?>,
    private val authConfig: AuthConfig,
) : () -> Unit {
    override fun invoke() {
        mediaOpenError.value = null
        openingVideoId.value = message.messageId
        scope.launch {
            val opened = try {
                DesktopVideoPlayer.open(authConfig, message)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                false
            } finally {
                // Runs on every outcome, cancellation included, so the opening marker is cleared.
                openingVideoId.value = null
            }
            if (!opened) {
                mediaOpenError.value = "无法打开"
            }
        }
    }
}
