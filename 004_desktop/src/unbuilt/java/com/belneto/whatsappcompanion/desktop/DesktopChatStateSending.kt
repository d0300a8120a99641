/*
 * Sends text and picked media from the desktop composer, and fetches and applies reply candidates
 * for the current draft. `attach` leads to `sendMediaFlow`, and `sendText` leads to
 * `sendTextFlow`; each checks for a read-only chat, sets `sendingMessage`, and launches a
 * coroutine. That coroutine checks session readiness on the IO dispatcher (not for flore chats),
 * sends, and then updates `messages`. Every coroutine captures `sessionEpoch` first and drops its
 * results once the epoch has moved, and most also drop them when the selected chat changed.
 * `generateReplies` and `selectReplyCandidate` record `selectedCandidateDraft`, which a later send
 * turns into source metadata that `persistOutgoingSourceMetadata` stores against the server id of
 * the sent message.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.ComposerSendState
import com.belneto.whatsappcompanion.ReplyCandidate
import com.belneto.whatsappcompanion.fetchMessages
import com.belneto.whatsappcompanion.sortKeyMillis
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Does not check `sendingMessage` itself; `attach` performs that check before calling it.
 */
private fun DesktopChatState.sendMediaFlow(
    picked: PickedMedia,
    chat: ChatSummary,
    config: AuthConfig,
) {
    val epoch = sessionEpoch
    desktopSendBlockReason(chat)?.let { blocked ->
        status = blocked
        return
    }
    // Source metadata and the set of known ids are taken synchronously, before the coroutine runs,
    // so they describe the chat as it was when the user pressed send.
    val sourceMetadata = outgoingSourceMetadata(messageDraft.trim())
    // Ids starting with "local-" are left out, so only server ids count as already known; any
    // outbound message with an id outside this set is treated as new when the list is polled after
    // sending.
    val knownMessageIds = messages
        .filterNot { it.messageId.startsWith("local-") }
        .map { it.messageId }
        .toSet()

    sendingMessage = true
    status = "Checking session..."
    scope.launch {
        try {
            if (!isFloreChat(chat)) {
                val readiness = withContext(Dispatchers.IO) {
                    sessionReadiness(config, chat)
                }
                // The session may have been replaced while the readiness request ran, and a stale
                // result must not write status.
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

            // The caption is read after the readiness check, so it reflects the draft at that
            // moment; a blank draft becomes null and no caption is sent.
            val caption = messageDraft.trim().takeIf { it.isNotBlank() }
            // Only entries with a source file show the compression status; other picks go through
            // `transcodeMedia` without that message.
            if (picked.sourceFile != null) {
                status = "Compressing video..."
            }
            val send = withContext(Dispatchers.IO) { transcodeMedia(picked) }
            if (epoch != sessionEpoch) return@launch
            // If the user switched chats during transcoding, the result is dropped without
            // sending.
            if (selectedChat?.chatId != chat.chatId) return@launch

            when (send) {
                is DesktopTranscodeResult.Success -> {
                    val prepared = send.value
                    status = "Sending ${picked.fileName}..."
                    val (result, refreshed) = withContext(Dispatchers.IO) {
                        sendPickedMedia(config, chat, picked, prepared, caption)
                    }
                    if (epoch != sessionEpoch) return@launch

                    if (selectedChat?.chatId != chat.chatId) return@launch

                    when (result) {
                        is ComposerSendState.Sent -> {
                            // Media messages have no known id before the refresh, so the sent item
                            // is recognised by media type plus trimmed caption; a null caption
                            // matches only media whose caption is also null.
                            val matchesSentMedia: (ChatMessage) -> Boolean = { message ->
                                message.media?.type == picked.messageType &&
                                    message.media?.caption?.trim() == caption?.trim()
                            }
                            val metadataMessages = sourceMetadata?.let {
                                persistOutgoingSourceMetadata(
                                    config = config,
                                    chat = chat,
                                    epoch = epoch,
                                    knownMessageIds = knownMessageIds,
                                    initialMessages = refreshed,
                                    metadata = it,
                                    matches = matchesSentMedia,
                                )
                            }
                            when {
                                // The list returned by metadata persistence takes priority;
                                // otherwise the refreshed list is passed through the source store;
                                // if both are null, `messages` stays unchanged.
                                metadataMessages != null -> messages = metadataMessages
                                refreshed != null -> messages = DesktopOutgoingSourceStore.apply(refreshed)
                            }
                            messageDraft = ""
                            selectedCandidateDraft = null
                            status = "Sent"
                        }
                        else -> {
                            refreshed?.let { messages = DesktopOutgoingSourceStore.apply(it) }
                            // A result that is neither Sent nor Failed is reported as "unknown".
                            status = "Send failed: ${(result as? ComposerSendState.Failed)?.message ?: "unknown"}"
                        }
                    }
                }
                is DesktopTranscodeFailure -> {
                    // Covers both transcode failure kinds; a missing FFmpeg binary gets its own
                    // message.
                    status = when (send) {
                        DesktopTranscodeFailure.FfmpegNotFound ->
                            "Video compression failed (need FFmpeg on PATH)."
                        DesktopTranscodeFailure.Failed ->
                            "Video compression failed or output is too large."
                    }
                }
            }
        } catch (error: Exception) {
            if (epoch == sessionEpoch) {
                status = "Send failed: ${error.message ?: "Request failed"}"
            }
        } finally {
            // `sendingMessage` is cleared only for the same session; after an epoch change the
            // flag is left as the new session set it.
            if (epoch == sessionEpoch) {
                sendingMessage = false
            }
        }
    }
}


/**
 * Returns a user-facing reason when sending is impossible, or null when the chat accepts messages;
 * both send flows show the reason as status and stop.
 */
internal fun desktopSendBlockReason(chat: ChatSummary): String? =
    if (chat.readOnly) {
        "Read-only history from an old number - sending is not possible here."
    } else {
        null
    }

/**
 * Any real change to the draft discards the shown candidates, because they were generated for the
 * old text; setting the same value keeps them.
 */
internal fun DesktopChatState.updateMessageDraft(value: String) {
    if (messageDraft != value) {
        replyCandidates = null
    }
    messageDraft = value
}

internal fun DesktopChatState.dismissReplyCandidates() {
    replyCandidates = null
}

internal fun DesktopChatState.generateReplies() {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    // The untrimmed draft is kept as the intent text for later metadata, while the trimmed form is
    // sent and used to detect edits.
    val intentText = messageDraft
    val intent = intentText.trim()
    // `generatingReplies` prevents a second request while one is in flight.
    if (intent.isBlank() || generatingReplies) return

    val epoch = sessionEpoch
    generatingReplies = true
    candidateIntentText = intentText
    selectedCandidateDraft = null
    status = "Generating replies..."
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                fetchReplyCandidates(config, chat, intent)
            }
            if (epoch != sessionEpoch || authConfig != config) return@launch
            if (selectedChat?.chatId != chat.chatId) return@launch
            // If the user edited the draft during the fetch, for example "say yes" became "say
            // no", the candidates are dropped because they no longer match the text.
            if (messageDraft.trim() != intent) return@launch
            if (result.candidates.isEmpty()) {
                replyCandidates = null
                status = "No reply candidates returned"
            } else {
                replyCandidates = result
                // Incrementing the counter asks the UI to move focus back to the composer.
                composerFocusRequest += 1
                status = "Replies ready"
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (epoch == sessionEpoch && authConfig == config) {
                if (selectedChat?.chatId == chat.chatId) {
                    status = "Reply generation failed: ${error.message ?: "Request failed"}"
                }
            }
        } finally {
            // The flag is reset only when the same config, epoch and chat are still current.
            if (epoch == sessionEpoch && authConfig == config) {
                if (selectedChat?.chatId == chat.chatId) {
                    generatingReplies = false
                }
            }
        }
    }
}

/**
 * A candidate is accepted only when both its replyId and its index match an entry in the current
 * list; otherwise nothing changes.
 */
internal fun DesktopChatState.selectReplyCandidate(candidate: ReplyCandidate) {
    val candidates = replyCandidates?.candidates ?: return
    val selected = candidates.firstOrNull {
        it.replyId == candidate.replyId && it.index == candidate.index
    } ?: return
    // The draft-to-candidate link is recorded only when there was a non-blank intent, so metadata
    // can later say which intent produced the sent text.
    val intentText = candidateIntentText.orEmpty()
    selectedCandidateDraft = intentText
        .takeIf { it.isNotBlank() }
        ?.let { DesktopChatState.SelectedCandidateDraft(intentText = it, candidateText = selected.text) }
    // The draft is assigned directly rather than through `updateMessageDraft`, so the candidate
    // list is cleared explicitly on the next line.
    messageDraft = selected.text
    replyCandidates = null
    composerFocusRequest += 1
}

internal fun DesktopChatState.sendText() {
    val textToSend = messageDraft.trim()
    sendTextFlow(textToSend)
}

private fun DesktopChatState.sendTextFlow(textToSend: String) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    // Blank text and a send already in flight are ignored without a status change.
    if (textToSend.isBlank() || sendingMessage) return
    desktopSendBlockReason(chat)?.let { blocked ->
        status = blocked
        return
    }
    // Kept so "Sent" is shown only when no candidate list existed before the send or after it.
    val candidatesBeforeSend = replyCandidates
    val sourceMetadata = outgoingSourceMetadata(textToSend)
    val knownMessageIds = messages
        .filterNot { it.messageId.startsWith("local-") }
        .map { it.messageId }
        .toSet()

    val epoch = sessionEpoch
    sendingMessage = true
    status = "Checking session..."
    scope.launch {
        try {
            if (!isFloreChat(chat)) {
                val readiness = withContext(Dispatchers.IO) {
                    sessionReadiness(config, chat)
                }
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
            if (epoch != sessionEpoch) return@launch

            status = "Sending..."
            val (result, refreshed) = withContext(Dispatchers.IO) {
                sendMessage(config, chat, textToSend)
            }
            if (epoch != sessionEpoch) return@launch
            if (selectedChat?.chatId != chat.chatId) return@launch

            when (result) {
                is ComposerSendState.Sent -> {
                    appendMessage(
                        messages,
                        result.message,
                        pendingCount = null,
                        status = null,
                        clearSenderIntent = false,
                    ) { _, _, _ -> }
                    val metadataMessages = sourceMetadata?.let { metadata ->
                        persistOutgoingSourceMetadata(
                            config = config,
                            chat = chat,
                            epoch = epoch,
                            knownMessageIds = knownMessageIds,
                            initialMessages = refreshed,
                            metadata = metadata,
                            matches = { it.messageId == result.message.messageId },
                        )
                    }
                    when {
                        metadataMessages != null -> messages = metadataMessages
                        refreshed != null -> messages = DesktopOutgoingSourceStore.apply(refreshed)
                    }
                    // The user may have typed during the send, so the draft is cleared only when
                    // `shouldClearAfterSend` accepts the sent text against the current draft.
                    val shouldClearComposer = action.shouldClearAfterSend(
                        sentText = textToSend,
                        currentDraft = messageDraft,
                    )
                    if (shouldClearComposer) {
                        messageDraft = ""
                    }
                    selectedCandidateDraft = null
                    // Otherwise the status keeps its last value.
                    if (shouldClearComposer && candidatesBeforeSend == null && replyCandidates == null) {
                        status = "Sent"
                    }
                }
                is ComposerSendState.Failed -> {
                    refreshed?.let { messages = DesktopOutgoingSourceStore.apply(it) }
                    status = "Send failed: ${result.message}"
                }
                else -> status = "Send failed"
            }
        } catch (error: Exception) {
            if (epoch == sessionEpoch) {
                status = "Send failed: ${error.message ?: "Request failed"}"
            }
        } finally {
            if (epoch == sessionEpoch) {
                sendingMessage = false
            }
        }
    }
}

/**
 * Returns null when no candidate was chosen, so plain typed messages carry no metadata.
 */
private fun DesktopChatState.outgoingSourceMetadata(sentText: String): DesktopOutgoingSourceMetadata? {
    val selected = selectedCandidateDraft ?: return null
    return buildOutgoingSourceMetadata(
        intentText = selected.intentText,
        candidateText = selected.candidateText,
        sentText = sentText,
    )
}

/**
 * Example: intent "say yes", candidate "Sure!" and sent " Sure! " give edited=false; sent "Sure,
 * 5pm" gives edited=true. A null or blank intent, or a null candidate, gives null.
 */
internal fun buildOutgoingSourceMetadata(
    intentText: String?,
    candidateText: String?,
    sentText: String,
): DesktopOutgoingSourceMetadata? {
    val intent = intentText?.takeIf { it.isNotBlank() } ?: return null
    val candidate = candidateText ?: return null
    val edited = candidate.trim() != sentText.trim()
    return DesktopOutgoingSourceMetadata(sourceText = intent, edited = edited)
}

/**
 * Makes up to 10 attempts. The first uses the list returned by the send, and each later one waits
 * 200 ms and fetches again. That is at least 1.8 s before giving up, and it returns the latest
 * list with stored sources applied.
 */
private suspend fun DesktopChatState.persistOutgoingSourceMetadata(
    config: AuthConfig,
    chat: ChatSummary,
    epoch: Int,
    knownMessageIds: Set<String>,
    initialMessages: List<ChatMessage>?,
    metadata: DesktopOutgoingSourceMetadata,
    matches: (ChatMessage) -> Boolean,
): List<ChatMessage>? {
    var messages = initialMessages
    // Polls the chat until the newly sent message appears with a server id.
    repeat(10) { attempt ->
        if (epoch != sessionEpoch) return null
        // Picks the newest outbound, not-yet-known message that satisfies `matches`, ordered by
        // `sortKeyMillis`.
        val messageId = messages
            ?.filter { it.isOutbound && it.messageId !in knownMessageIds && matches(it) }
            ?.maxByOrNull { it.sortKeyMillis() }
            ?.messageId
        if (messageId != null) {
            withContext(Dispatchers.IO) {
                DesktopOutgoingSourceStore.save(
                    messageId = messageId,
                    sourceText = metadata.sourceText,
                    edited = metadata.edited,
                )
            }
            return messages?.let { DesktopOutgoingSourceStore.apply(it) }
        }
        // No delay or fetch follows the last attempt.
        if (attempt == 9) return@repeat
        delay(200)
        messages = withContext(Dispatchers.IO) {
            // A failed fetch yields null, which the next attempt treats as "not found yet".
            runCatching { fetchMessages(config, chat.chatId) }.getOrNull()
        }
    }
    // When no id turned up, the metadata is not saved; the last fetched list, which may be null,
    // is still returned.
    println("[outgoing-source-store] message id was not available after send")
    return messages?.let { DesktopOutgoingSourceStore.apply(it) }
}

/**
 * Picker exceptions become a status message; a null pick, such as a cancelled dialog, returns
 * silently.
 */
internal fun DesktopChatState.attach(pickMedia: () -> PickedMedia?) {
    val chat = selectedChat ?: return
    val config = authConfig ?: return
    if (sendingMessage) return
    val picked = try {
        pickMedia()
    } catch (error: Exception) {
        status = "Send failed: ${error.message ?: "Could not read file"}"
        return
    } ?: return
    sendMediaFlow(picked, chat, config)
}
