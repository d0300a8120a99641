/*
 * Opens a chat message's video through DesktopVideoPlayer and reports the result through two
 * Compose states. The opening flag is cleared whenever the attempt ends. The error text is set
 * only when the open returns false or throws an ordinary exception.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import java.util.concurrent.CancellationException

private suspend fun openVideo(
    openConfig: AuthConfig,
    message: ChatMessage,
    chatTitle: String,
    uiLanguage: String,
    videoOpening: MutableState<Boolean>,
    videoOpenError: MutableState<String>
) {
    var opened = false
    try {
        opened = DesktopVideoPlayer.open(
            openConfig,
            message,
            VideoSaveContext(
                chatTitle,
                uiLanguage
            )
        )
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine stops. The finally block still clears the
        // flag, and no error text is set.
        throw cause
    } catch (_: Exception) {
        // Any other exception counts the same as a false result, so it also leads to the error
        // text below.
        opened = false
    } finally {
        setVideoOpening(videoOpening, false)
    }
    if (!opened) {
        setVideoOpenError(videoOpenError, "\u65e0\u6cd5\u6253\u5f00")
    }
}

private fun setVideoOpening(videoOpening: MutableState<Boolean>, value: Boolean) {
    videoOpening.value = value
}

private fun setVideoOpenError(videoOpenError: MutableState<String>, value: String) {
    videoOpenError.value = value
}
