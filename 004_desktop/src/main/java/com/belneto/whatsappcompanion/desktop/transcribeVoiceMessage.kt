/*
 * Runs a message transcription on the IO dispatcher and writes the outcome into Compose states for
 * the caller.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun transcribeVoiceMessage(
    config: AuthConfig,
    message: ChatMessage,
    isTranscribing: MutableState<Boolean>,
    manualTranscript: MutableState<String?>,
    transcribeError: MutableState<String?>,
) {
    val outcome = withContext(Dispatchers.IO) {
        transcribeMessageResult(config, message)
    }
    // The busy flag is cleared before the outcome is checked, so it drops on success and failure
    // alike.
    isTranscribing.value = false
    outcome
        .onSuccess { result ->
            if (result.isTranscribed) {
                manualTranscript.value = result.text
            } else {
                transcribeError.value = "transcription failed"
            }
        }
        .onFailure {
            transcribeError.value = "transcription failed"
        }
}
