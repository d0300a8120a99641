/*
 * Records a voice note on the desktop and sends it to the chat that was selected when recording
 * began. Recording goes from start, through stop (which finishes a WAV on the IO dispatcher), to
 * sendVoice, which checks the session, encodes the audio to m4a, base64-encodes it and queues it
 * as an audio send. The flags recordingVoice, preparingVoice and sendingMessage, together with
 * voiceRecordingChatId, are shared between these steps. The captured sessionEpoch is compared
 * after each suspension so results from an earlier session are dropped.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ComposerSendState
import com.belneto.whatsappcompanion.checkSessionReady
import com.belneto.whatsappcompanion.enqueueAndAwait
import com.belneto.whatsappcompanion.sendMedia
import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns true only when the recorder actually started; a send block reason or a recorder failure
 * is reported through status before returning false.
 */
internal fun DesktopChatState.startVoiceRecording(): Boolean {
    authConfig ?: return false
    val chat = selectedChat ?: return false
    if (preparingVoice || recordingVoice) return false
    desktopSendBlockReason(chat)?.let {
        status = it
        return false
    }
    if (!DesktopAudioRecorder.start()) {
        status = "Microphone unavailable or in use."
        return false
    }
    // Remembered so that stopping can confirm the same chat is still selected.
    voiceRecordingChatId = chat.chatId
    recordingVoice = true
    status = "Recording voice..."
    return true
}

internal fun DesktopChatState.cancelVoiceRecording() {
    // Checking the recorder as well as the flag lets a recorder that is running without
    // recordingVoice set still be cancelled.
    if (!recordingVoice && !DesktopAudioRecorder.isRecording()) return
    recordingVoice = false
    voiceRecordingChatId = null
    DesktopAudioRecorder.cancel()
    status = "Voice recording cancelled."
}

internal fun DesktopChatState.stopVoiceRecordingAndSend() {
    val chat = selectedChat
    // Read before it is cleared below, so every exit path leaves no recording state behind.
    val recordedChatId = voiceRecordingChatId
    if (!recordingVoice) return
    recordingVoice = false
    voiceRecordingChatId = null
    if (chat == null || chat.chatId != recordedChatId) {
        DesktopAudioRecorder.cancel()
        status = "Voice recording cancelled."
        return
    }
    // If the epoch differs after the WAV is finished, the session changed while the audio was
    // being written.
    val epoch = sessionEpoch
    preparingVoice = true
    status = "Preparing voice..."
    scope.launch {
        val wav = withContext(Dispatchers.IO) { DesktopAudioRecorder.finishWav() }
        // Discard the recording if the session or the selected chat changed meanwhile.
        if (epoch != sessionEpoch || selectedChat?.chatId != chat.chatId) {
            wav?.runCatching { delete() }
            // Status is only written for the same session, so a newer session's message is not
            // overwritten.
            if (epoch == sessionEpoch) status = "Voice recording cancelled."
            preparingVoice = false
            return@launch
        }
        preparingVoice = false
        if (wav == null) {
            status = "Voice send failed: Could not capture audio."
            return@launch
        }
        sendVoice(wav)
    }
}

internal fun DesktopChatState.sendVoice(wav: File) {
    // Each early return deletes the WAV, because this function takes ownership of the file.
    val config = authConfig ?: run { wav.runCatching { delete() }; return }
    val chat = selectedChat ?: run { wav.runCatching { delete() }; return }
    // Only one send may run at a time; a voice note recorded during a send is discarded, not
    // queued.
    if (sendingMessage) {
        wav.runCatching { delete() }
        return
    }
    val epoch = sessionEpoch
    sendingMessage = true
    status = "Checking session..."
    scope.launch {
        var m4a: File? = null
        try {
            val floreChat = isFloreChat(chat)
            if (!floreChat) {
                // Session readiness is checked only for non-Flore chats; a null result means the
                // status could not be determined.
                val readiness = withContext(Dispatchers.IO) { checkSessionReady(config, chat.sessionId) }
                if (epoch != sessionEpoch) return@launch
                if (readiness == null) {
                    status = "Cannot verify session status. Refresh and try again."
                    return@launch
                }
                if (!readiness.canSend) {
                    status = readiness.failureMessage()
                    return@launch
                }
            }
            status = "Encoding voice..."
            val encoded = withContext(Dispatchers.IO) { DesktopVideoTranscoder.transcodeAudioToFile(wav) }
            // Kept before the epoch checks so the finally block deletes the m4a even when the
            // result is discarded.
            if (encoded is DesktopTranscodeResult.Success) m4a = encoded.value
            if (epoch != sessionEpoch) return@launch
            if (selectedChat?.chatId != chat.chatId) return@launch
            val encodedFile = when (encoded) {
                is DesktopTranscodeResult.Success -> encoded.value
                DesktopTranscodeFailure.FfmpegNotFound -> {
                    status = "Voice send failed: Audio encoding failed (need FFmpeg on PATH)."
                    return@launch
                }
                DesktopTranscodeFailure.Failed -> {
                    status = "Voice send failed: Audio encoding failed."
                    return@launch
                }
            }
            val payload = withContext(Dispatchers.IO) { encodedFile.readPayload() }
            status = "Sending voice..."
            // Gives the send outcome and an optional refreshed message list; a null list leaves
            // the current messages unchanged.
            val (outcome, refreshed) = withContext(Dispatchers.IO) {
                enqueueAndAwait(config, chat.chatId, floreChat) {
                    sendMedia(
                        config, chat.chatId, "audio", payload,
                        "audio/mp4", "voice-${System.currentTimeMillis()}.m4a", null,
                    )
                }
            }
            if (epoch != sessionEpoch) return@launch
            if (selectedChat?.chatId != chat.chatId) return@launch
            refreshed?.let { messages = it }
            status = when (outcome) {
                is ComposerSendState.Sent -> "Sent"
                else -> "Voice send failed: ${(outcome as? ComposerSendState.Failed)?.message ?: "unknown"}"
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a send failure.
            throw e
        } catch (e: Exception) {
            if (epoch == sessionEpoch) status = "Voice send failed: ${e.message ?: "Request failed"}"
        } finally {
            wav.runCatching { delete() }
            m4a?.runCatching { delete() }
            // When the session has changed, sendingMessage is left untouched here.
            if (epoch == sessionEpoch) sendingMessage = false
        }
    }
}

/** The encoded voice file as the base64 text that a media send carries. */
private fun File.readPayload(): String = Base64.getEncoder().encodeToString(readBytes())
