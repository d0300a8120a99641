package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.ComposerSendState
import com.belneto.whatsappcompanion.ReplyCandidatesResult
import com.belneto.whatsappcompanion.checkSessionReady
import com.belneto.whatsappcompanion.enqueueAndAwait
import com.belneto.whatsappcompanion.generateReplyCandidates
import com.belneto.whatsappcompanion.sendMedia
import com.belneto.whatsappcompanion.sendMessage
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Composer send logic for the desktop app.
 *
 * Desktop specifics:
 *   - picked media may come from a local file instead of inline base64
 *   - media picked from a file is transcoded to mp4 via `DesktopVideoTranscoder` before upload
 *   - caption is passed through to Flore's sendMedia
 */

// The HTTP helpers block, so every call is moved onto the IO dispatcher.

suspend fun sendTextFlow(
    config: AuthConfig,
    chat: ChatSummary,
    isFlore: Boolean,
    text: String,
): Pair<ComposerSendState, List<ChatMessage>?>? {
    val readiness = withContext(Dispatchers.IO) { checkSessionReady(config, chat.sessionId) }
    // The session must be ready before anything is enqueued, otherwise null is returned and
    // nothing is sent.
    if (readiness?.canSend != true) return null
    return withContext(Dispatchers.IO) {
        enqueueAndAwait(config, chat.chatId, isFlore) {
            sendMessage(config, chat.chatId, text)
        }
    }
}

/**
 * Sends the picked media. Media picked from a local file is transcoded to mp4 via
 * [DesktopVideoTranscoder] first (ffmpeg blocks for seconds); inline media is uploaded as is.
 * Returns null when the session isn't ready or the transcode failed.
 */
suspend fun sendMediaFlow(
    config: AuthConfig,
    chat: ChatSummary,
    picked: PickedMedia,
    caption: String,
): Pair<ComposerSendState, List<ChatMessage>?>? {
    val readiness = withContext(Dispatchers.IO) { checkSessionReady(config, chat.sessionId) }
    if (readiness?.canSend != true) return null
    val upload: DesktopTranscodeResult<Triple<String, String, String>> = withContext(Dispatchers.IO) {
        val sourceFile = picked.sourceFile
        // A local source file takes precedence over inline base64, and only file-picked media is
        // transcoded.
        if (sourceFile != null) {
            // Transcoding and encoding stay on the IO dispatcher because ffmpeg blocks for
            // seconds. Base64 makes the payload about 4/3 the mp4 size, so a 30 MB mp4 becomes a
            // 40 MB string.
            when (val result = DesktopVideoTranscoder.transcode(sourceFile)) {
                is DesktopTranscodeResult.Success -> DesktopTranscodeResult.Success(
                    Triple(
                        Base64.getEncoder().encodeToString(result.value),
                        "video/mp4",
                        picked.fileName.substringBeforeLast('.') + ".mp4",
                    )
                )
                // Failures pass through unchanged so this when covers every result.
                DesktopTranscodeFailure.FfmpegNotFound -> DesktopTranscodeFailure.FfmpegNotFound
                DesktopTranscodeFailure.Failed -> DesktopTranscodeFailure.Failed
            }
        } else {
            DesktopTranscodeResult.Success(Triple(picked.base64, picked.mimeType, picked.fileName))
        }
    }
    // Any transcode failure returns null, the same as an unready session, so callers cannot tell
    // the two apart.
    val uploadPayload = when (upload) {
        is DesktopTranscodeResult.Success -> upload.value
        else -> return null
    }
    return withContext(Dispatchers.IO) {
        enqueueAndAwait(config, chat.chatId, isFloreChat(chat)) {
            sendMedia(
                config,
                chat.chatId,
                picked.messageType,
                uploadPayload.first,
                uploadPayload.second,
                uploadPayload.third,
                caption,
            )
        }
    }
}

suspend fun generateReplies(
    config: AuthConfig,
    chat: ChatSummary,
    text: String,
): ReplyCandidatesResult {
    return withContext(Dispatchers.IO) {
        generateReplyCandidates(config, chat.chatId, text)
    }
}
