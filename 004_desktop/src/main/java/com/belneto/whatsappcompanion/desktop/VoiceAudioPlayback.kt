/*
 * Fetches a voice message's media and transcodes it to an audio file on the IO dispatcher, then
 * either toggles playback or stores a failure message in the caller's state holders.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun playVoiceAudio(
    message: ChatMessage,
    onAudioState: (Boolean) -> Unit,
    config: AuthConfig,
    preparingAudio: MutableState<Boolean>,
    playableAudio: MutableState<File?>,
    audioLoadError: MutableState<String?>,
) {
    val transcoded = try {
        withContext(Dispatchers.IO) {
            // A null fetch result leaves the block early as Failed.
            val stored = DesktopMediaStore.fetchAndStore(config, message)
                ?: return@withContext DesktopTranscodeFailure.Failed
            DesktopVideoTranscoder.transcodeAudioToFile(stored)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it stops the coroutine instead of being shown as a load
        // error.
        throw e
    } catch (e: Exception) {
        DesktopTranscodeFailure.Failed
    }
    // Cleared on both outcomes, once the IO work ends.
    preparingAudio.value = false
    when (transcoded) {
        is DesktopTranscodeResult.Success -> {
            playableAudio.value = transcoded.value
            DesktopAudioPlayer.toggle(transcoded.value, message.messageId, onAudioState)
        }
        is DesktopTranscodeFailure -> {
            audioLoadError.value = desktopPlaybackFailureMessage(DesktopPlaybackMedia.Audio, transcoded)
        }
    }
}
