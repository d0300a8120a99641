/*
 * Turns a request to open a message's video into a no-argument callback. The callback clears any
 * earlier error, marks the message as opening, then opens the video in a coroutine on the given
 * scope. Both MutableState values are shared with the caller, which can read them to show progress
 * and failure. openVideo builds the action and runs it at once.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class OpenVideoAction(
    private val message: ChatMessage,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val mediaOpenError: MutableState<String?>,
    private val openingVideoId: MutableState<String?>,
    private val authConfig: AuthConfig,
    private val chat: ChatSummary,
) : () -> Unit {
    override fun invoke() {
        mediaOpenError.value = null
        openingVideoId.value = message.messageId
        // invoke returns right after launching, so the open itself runs in the coroutine.
        scope.launch {
            val opened = try {
                DesktopVideoPlayer.open(
                    authConfig,
                    message,
                    VideoSaveContext(
                        chat.displayTitle(),
                        null,
                    ),
                )
            } catch (e: CancellationException) {
                // Rethrows cancellation so it propagates instead of being reported as a failed
                // open.
                throw e
            } catch (e: Exception) {
                // Any other exception counts as a failure, like open returning false.
                false
            } finally {
                // Clears the opening marker on success, failure and cancellation alike.
                openingVideoId.value = null
            }
            if (!opened) {
                mediaOpenError.value = "无法打开"
            }
        }
    }
}

/** Opens [message]'s video as a media cell's video callback does, through [OpenVideoAction]. */
internal fun openVideo(
    message: ChatMessage,
    scope: CoroutineScope,
    mediaOpenError: MutableState<String?>,
    openingVideoId: MutableState<String?>,
    authConfig: AuthConfig,
    chat: ChatSummary,
) = OpenVideoAction(message, scope, mediaOpenError, openingVideoId, authConfig, chat).invoke()
