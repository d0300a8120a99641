/*
 * Sends messages from the desktop composer: media files, plain text, and text that becomes a
 * question to the chat's assistant document. It also generates, picks and retries AI reply
 * candidates. A text send appends a local echo message at once and queues a job in a per-chat
 * mailbox, whose drain runs jobs in order. Each job checks session readiness (briefly cached),
 * sends, then reconciles the echo with the refreshed server messages. Each coroutine captures
 * sessionEpoch and the chat first, and drops UI updates if either has changed by the time it
 * resumes. When the sent text came from a chosen reply candidate, its intent text is saved against
 * the server message id once a polled refresh shows that id.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AiRefusedException
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.ComposerSendState
import com.belneto.whatsappcompanion.PaymentRequiredException
import com.belneto.whatsappcompanion.ReplyCandidate
import com.belneto.whatsappcompanion.SendEnqueueResult
import com.belneto.whatsappcompanion.SessionSendReadiness
import com.belneto.whatsappcompanion.checkSessionReady
import com.belneto.whatsappcompanion.enqueueAndAwait
import com.belneto.whatsappcompanion.fetchMessages
import com.belneto.whatsappcompanion.generateReplyCandidates
import com.belneto.whatsappcompanion.sendMessage
import com.belneto.whatsappcompanion.resolveUiLanguageCode
import com.belneto.whatsappcompanion.sortKeyMillis
import com.belneto.whatsappcompanion.reconcileOptimisticSend
import com.belneto.whatsappcompanion.markLocalEchoFailed

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A readiness result can be reused until 5000 ms have passed since the check that produced it.
 */
private const val SESSION_READY_TTL_MS = 5000L

/**
 * Keyed by session id, and shared by every chat state in the process. Each value pairs the check
 * time in epoch milliseconds with the result, and it is read and written from IO-dispatcher
 * threads.
 */
private val sessionReadyCache = ConcurrentHashMap<String, Pair<Long, SessionSendReadiness>>()

// Reuses a recent readiness result per session instead of checking again for every send.
private fun cachedOrCheckSessionReady(config: AuthConfig, sessionId: String): SessionSendReadiness? {
    val now = System.currentTimeMillis()
    val cached = sessionReadyCache[sessionId]
    // Strictly less than the TTL: a result cached at t=1000 is reused at t=5999 and checked again
    // at t=6000.
    if (cached != null && now - cached.first < SESSION_READY_TTL_MS) return cached.second
    // A null result is not stored, so a failed check is repeated on the next send instead of being
    // remembered.
    val fresh = checkSessionReady(config, sessionId) ?: return null
    sessionReadyCache[sessionId] = now to fresh
    return fresh
}

/**
 * Validates the chat, then launches a coroutine that checks readiness, transcodes, enqueues the
 * upload and updates messages and status. onOutcome, when given, is invoked once per call:
 * directly for a blocked chat, otherwise from the finally block.
 */
internal fun DesktopChatState.sendMediaFlow(
    picked: PickedMedia,
    chat: ChatSummary,
    config: AuthConfig,
    consumeDraft: Boolean = true,
    idempotencyKey: String? = null,
    onOutcome: ((DesktopMediaSendOutcome) -> Unit)? = null,
) {
    // Captured before any suspension so every later step can tell whether the session was replaced
    // meanwhile.
    val epoch = sessionEpoch
    desktopSendBlockReason(chat)?.let {
        status = it
        onOutcome?.invoke(DesktopMediaSendOutcome.Failed)
        return
    }
    // Caption and source metadata are read from the draft now, so edits made during the upload do
    // not change them. With consumeDraft false, the media goes out with no caption and no
    // metadata.
    val outgoingSource = if (consumeDraft) outgoingSourceMetadata(messageDraft.trim()) else null
    val caption = if (consumeDraft) messageDraft.trim().takeIf { it.isNotBlank() } else null
    // Ids of messages already known before the send, skipping local echoes.
    // persistOutgoingSourceMetadata uses them to spot the new server message.
    val knownMessageIds = messages
        .filterNot { it.messageId.startsWith("local-") }
        .mapTo(linkedSetOf(), ChatMessage::messageId)
    sendingMessage = true
    status = "Checking session..."
    scope.launch {
        var sent = false
        var finalSendState: ComposerSendState? = null
        // Maps the end state to an outcome. Sent wins. A changed epoch or a switched chat gives
        // Abandoned. Otherwise ServerRejected applies only to a Failed state whose result is
        // known, and everything else is Failed. An early readiness or transcode return leaves
        // finalSendState null, so it counts as Failed.
        fun outcome() {
            // The busy flag is left alone once the epoch changed, because it then belongs to the
            // new session.
            if (epoch == sessionEpoch) sendingMessage = false
            onOutcome?.invoke(
                when {
                    sent -> DesktopMediaSendOutcome.Sent
                    epoch != sessionEpoch -> DesktopMediaSendOutcome.Abandoned
                    selectedChat?.chatId == chat.chatId -> {
                        val failed = finalSendState as? ComposerSendState.Failed
                        if (failed != null && !failed.resultUnknown) DesktopMediaSendOutcome.ServerRejected
                        else DesktopMediaSendOutcome.Failed
                    }
                    else -> DesktopMediaSendOutcome.Abandoned
                },
            )
        }
        try {
            // Readiness is checked only for chats that isFloreChat rejects.
            if (!isFloreChat(chat)) {
                val readiness = withContext(Dispatchers.IO) {
                    cachedOrCheckSessionReady(config, chat.sessionId)
                }
                // An epoch change ends silently: no status is written, and the outcome becomes
                // Abandoned.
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
            // Only a picked source file shows the compression status, but transcodeForUpload runs
            // for every pick.
            if (picked.sourceFile != null) status = "Compressing video..."
            val upload = withContext(Dispatchers.IO) { transcodeForUpload(picked) }
            if (epoch != sessionEpoch) return@launch
            // Switching chats during transcoding aborts before anything is uploaded.
            if (selectedChat?.chatId != chat.chatId) return@launch
            if (upload !is DesktopTranscodeResult.Success) {
                // The cast assumes every non-success transcode result is a
                // DesktopTranscodeFailure.
                status = when (upload as DesktopTranscodeFailure) {
                    DesktopTranscodeFailure.FfmpegNotFound -> "Video compression failed (need FFmpeg on PATH)."
                    DesktopTranscodeFailure.Failed -> "Video compression failed or output is too large."
                }
                return@launch
            }
            status = "Sending ${picked.fileName}..."
            // Returns the send state together with a refreshed message list, which may be null.
            val (sendState, refreshed) = withContext(Dispatchers.IO) {
                enqueueMediaSend(config, chat, picked, upload.value, caption, idempotencyKey)
            }
            finalSendState = sendState
            if (epoch != sessionEpoch) return@launch
            // After the upload, a chat switch still returns before `sent` is set, so the outcome
            // reports Abandoned.
            if (selectedChat?.chatId != chat.chatId) return@launch
            when (sendState) {
                is ComposerSendState.Sent -> {
                    // Only when a reply candidate fed the draft. The new message is matched by
                    // media type and by the same trimmed caption, null matching null.
                    val storedMessages = outgoingSource?.let { source ->
                        persistOutgoingSourceMetadata(
                            config = config,
                            chat = chat,
                            epoch = epoch,
                            knownMessageIds = knownMessageIds,
                            initialMessages = refreshed,
                            metadata = source,
                            matches = { candidate ->
                                candidate.media?.type == picked.messageType &&
                                    candidate.media?.caption?.trim() == caption?.trim()
                            },
                        )
                    }
                    // Prefers the polled list with stored sources; falls back to the refreshed
                    // list; leaves messages unchanged if both are null.
                    if (storedMessages != null) messages = storedMessages
                    else if (refreshed != null) messages = DesktopOutgoingSourceStore.apply(refreshed)
                    if (consumeDraft) {
                        messageDraft = ""
                        selectedCandidateDraft = null
                    }
                    // Candidates are cleared only when draft text actually went out as the
                    // caption.
                    if (caption != null) replyCandidates = null
                    status = "Sent"
                    sent = true
                    maybeStartDirectAssistantIndex(chat, config, sendState.sendId, picked.messageType, epoch)
                }
                else -> {
                    // A refreshed list is applied on failure too, so server-side state is shown.
                    if (refreshed != null) {
                        messages = DesktopOutgoingSourceStore.apply(refreshed)
                    }
                    val failed = sendState as? ComposerSendState.Failed
                    status = "Send failed: ${failed?.message ?: "unknown"}"
                }
            }
        } catch (e: Exception) {
            // Catches any exception, including coroutine cancellation because it is a subclass of
            // Exception. The status is written only for the same session; outcome() in finally
            // still reports.
            if (epoch == sessionEpoch) status = "Send failed: ${e.message ?: "Request failed"}"
        } finally {
            outcome()
        }
    }
}

/**
 * Null means sending is allowed; read-only chats return the message to show as status.
 */
internal fun desktopSendBlockReason(chat: ChatSummary): String? =
    if (chat.readOnly) "Read-only history from an old number - sending is not possible here." else null

/**
 * Forward targets follow exactly the same rule as direct sends.
 */
internal fun desktopForwardTargetBlockReason(chat: ChatSummary): String? =
    desktopSendBlockReason(chat)

internal fun DesktopChatState.updateMessageDraft(value: String) {
    messageDraft = value
    // Typing hides the empty-composer hint; clearing the text does not bring it back.
    if (value.isNotBlank()) composerEmptyHintVisible = false
}

internal fun DesktopChatState.dismissReplyCandidates() {
    replyCandidates = null
    composerEmptyHintVisible = false
}

/**
 * An AiRefusedException shows its own displayText. A payment error with code ai_points_exhausted
 * shows a fixed message chosen by the resolved UI language code: "ms", "ta" and "zh" have their
 * own, and any other code gets English. A null language is resolved as an empty string. All other
 * errors show their message.
 */
internal fun desktopReplyFailureStatus(error: Throwable, uiLanguage: String?): String =
    if (error is AiRefusedException) error.displayText
    else if (error is PaymentRequiredException && error.code == "ai_points_exhausted")
        when (resolveUiLanguageCode(uiLanguage ?: "")) {
            "ms" -> "Mata AI habis."
            "ta" -> "AI \u0baa\u0bc1\u0bb3\u0bcd\u0bb3\u0bbf\u0b95\u0bb3\u0bcd \u0ba4\u0bc0\u0bb0\u0bcd\u0ba8\u0bcd\u0ba4\u0bc1\u0bb5\u0bbf\u0b9f\u0bcd\u0b9f\u0ba9."
            "zh" -> "AI \u70b9\u6570\u4e0d\u8db3\u3002"
            else -> "AI points exhausted."
        }
    else "Reply generation failed: ${error.message ?: "Request failed"}"

/**
 * Requests reply candidates for the selected chat, based on the intent text. The result is kept
 * only if session, auth config and chat are all unchanged when it arrives.
 */
internal fun DesktopChatState.generateReplies() {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    // desktopReplyIntent gets the draft, whether candidates are showing and the last intent; the
    // untrimmed result is kept for candidateIntentText.
    val intentText = desktopReplyIntent(messageDraft, replyCandidates != null, candidateIntentText)
    val input = intentText.trim()
    // An empty intent shows the hint instead of making a request; this is checked before the busy
    // guard so the hint still appears.
    if (input.isBlank()) {
        composerEmptyHintVisible = true
        return
    }
    // Only one generation may run at a time.
    if (generatingReplies) return
    val epoch = sessionEpoch
    generatingReplies = true
    selectedCandidateDraft = null
    status = "Generating replies..."
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) { generateReplyCandidates(config, chat.chatId, input) }
            // Comparing authConfig drops results after a sign-out or account change even within
            // one epoch.
            if (epoch != sessionEpoch || authConfig != config) return@launch
            if (selectedChat?.chatId != chat.chatId) return@launch
            // True when the user edited the draft during the request; the candidates are still
            // shown, but the status says they answer the text that was sent.
            val draftChanged = messageDraft.trim() != input
            if (result.candidates.isEmpty()) {
                replyCandidates = null
                status = "No reply candidates returned"
            } else {
                replyCandidates = result
                candidateIntentText = intentText
                // Incremented so the composer regains focus over the new candidates.
                composerFocusRequest += 1
                status = if (draftChanged) "Replies ready (for the text you sent)" else "Replies ready"
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            if (epoch == sessionEpoch && authConfig == config && selectedChat?.chatId == chat.chatId) {
                status = desktopReplyFailureStatus(e, accountPreferences?.uiLanguage)
            }
        } finally {
            // The busy flag is cleared only under the same session, config and chat as the
            // request.
            if (epoch == sessionEpoch && authConfig == config && selectedChat?.chatId == chat.chatId) {
                generatingReplies = false
            }
        }
    }
}

/**
 * Looks up the candidate by replyId and index in the current list, so a stale candidate is
 * ignored. Stores the intent together with the candidate text, so a later send can tell whether
 * the text was edited.
 */
internal fun DesktopChatState.selectReplyCandidate(candidate: ReplyCandidate) {
    val active = replyCandidates?.candidates?.firstOrNull {
        it.replyId == candidate.replyId && it.index == candidate.index
    } ?: return
    val intent = candidateIntentText ?: ""
    // A blank intent stores no selection, so no source metadata is produced later.
    selectedCandidateDraft = intent.takeIf { it.trim().isNotEmpty() }?.let {
        DesktopChatState.SelectedCandidateDraft(it, active.text)
    }
    messageDraft = active.text
    replyCandidates = null
    composerFocusRequest += 1
}

internal fun DesktopChatState.sendText() {
    sendTextFlow(messageDraft.trim())
}

/**
 * Three cases, in order: another document question is still busy; only the assistant answer needs
 * retrying; or a failed local echo is resent.
 */
internal fun DesktopChatState.retryFailedSend(message: ChatMessage) {
    val askOp = askOps.values.firstOrNull {
        it.echoLocalId == message.messageId || it.userMessageId == message.messageId
    }
    if (askOp != null && docQaBusyKey != null && docQaBusyKey != askOp.key) {
        status = askAiStrings().previousStillAnswering
        return
    }
    // The question already reached the server (it has a userMessageId), so only the answering step
    // is retried, not the send.
    if (askOp != null &&
        askOp.userMessageId?.isNotBlank() == true &&
        (askOp.state == AskDocOpState.FailedRetryable ||
            askOp.state == AskDocOpState.PendingRetryable)
    ) {
        messages = messages.map { if (it.messageId == message.messageId) it.copy(sendStatus = null) else it }
        retryAskDocQa(askOp)
        return
    }
    // Only failed local echoes are resent. Passing the echo lets sendTextFlow reuse it rather than
    // add a second bubble.
    if (message.messageId.startsWith("local-") && message.sendStatus == "failed") {
        val originalText = message.originalText?.trim().orEmpty()
        if (originalText.isBlank()) return
        messages = messages.map { if (it.messageId == message.messageId) it.copy(sendStatus = null) else it }
        sendTextFlow(originalText, existingEcho = message.copy(sendStatus = null))
    }
}

/**
 * Only failed local echoes can be removed; server messages are never filtered here.
 */
internal fun DesktopChatState.deleteFailedSend(message: ChatMessage) {
    if (message.messageId.startsWith("local-") && message.sendStatus == "failed") {
        messages = messages.filterNot { it.messageId == message.messageId }
    }
}

/**
 * Process-wide, so echo ids are unique across chats and chat states.
 */
private val localSendSequence = AtomicLong(0L)

/**
 * Yields for example "local-3-918273645". The counter keeps ids distinct even if nanoTime repeats,
 * and the "local-" prefix is how other code recognises echoes.
 */
private fun nextLocalSendId(): String =
    "local-${localSendSequence.incrementAndGet()}-${System.nanoTime()}"

/**
 * Builds or reuses the echo, registers a document question if one applies, and queues the job in
 * the chat's mailbox. Blank text, a missing config or chat, and read-only chats return before any
 * state changes.
 */
private fun DesktopChatState.sendTextFlow(text: String, existingEcho: ChatMessage? = null) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    if (text.isBlank()) return
    desktopSendBlockReason(chat)?.let {
        status = it
        return
    }
    val existingOperation = existingEcho?.let { echo ->
        askOps.values.firstOrNull { it.echoLocalId == echo.messageId }
    }
    // A retried question is resent only while it has no server message id; otherwise
    // retryFailedSend takes the answer-only path.
    val existingAsk = existingOperation?.takeIf {
        it.userMessageId.isNullOrBlank()
    }?.let {
        CapturedAskDoc(it.key, it.question, it.documentId, it.askSeq, it.epoch)
    }
    val currentDocument = assistantDocument
    // A fresh send becomes a document question only if this chat's assistant document has an id
    // and is not indexing.
    val newAsk = existingAsk == null && existingEcho == null &&
        currentDocument != null &&
        chat.chatId == currentDocument.chatId &&
        currentDocument.documentId != null &&
        !currentDocument.indexing
    // Rejected before the echo is created, so the draft stays in the composer.
    if (newAsk && docQaBusyKey != null) {
        status = askAiStrings().previousStillAnswering
        return
    }
    // The non-null assertions hold because newAsk already checked both values; the question is
    // capped at 2000 characters.
    val askDoc = existingAsk ?: if (newAsk) {
        CapturedAskDoc(
            newAskOperationKey(),
            text.take(2000),
            currentDocument!!.documentId!!,
            currentDocument.askSeq,
            sessionEpoch,
        )
    } else null
    val sourceMetadata = outgoingSourceMetadata(text)
    val knownMessageIds = messages
        .filterNot { it.messageId.startsWith("local-") }
        .mapTo(linkedSetOf(), ChatMessage::messageId)
    val epoch = sessionEpoch
    // Counted before a new echo is appended; reconcileOptimisticSend uses it to tell this send
    // from earlier outbound messages with the same text.
    val priorSameText = messages.count { it.isOutbound && it.originalText == text }
    val echo = existingEcho ?: ChatMessage(
        messageId = nextLocalSendId(),
        chatId = chat.chatId,
        direction = "outgoing",
        messageType = "text",
        senderName = null,
        senderWaId = null,
        messageTimestamp = isoNowUtc(),
        originalText = text,
        sourceLanguage = null,
        media = null,
        translation = null,
        outgoingSourceTextLocal = sourceMetadata?.sourceText,
        outgoingSourceEdited = sourceMetadata?.edited ?: false,
    )
    // The ask operation enters Sending and takes the busy key before queuing, so a second question
    // is refused at once.
    if (askDoc != null) {
        val operation = existingOperation?.copy(
            question = askDoc.question, documentId = askDoc.documentId,
            echoLocalId = echo.messageId, state = AskDocOpState.Sending,
        ) ?: AskDocOp(
            askDoc.key, chat.chatId, askDoc.question, askDoc.documentId, askDoc.askSeq,
            askDoc.epoch, echo.messageId, state = AskDocOpState.Sending,
        )
        putAskOp(operation)
        docQaBusyKey = askDoc.key
    }
    // Retries keep the draft and list as they are. A fresh send clears the live draft, the
    // per-chat saved draft and the candidates, then appends the echo.
    if (existingEcho == null) {
        messageDraft = ""; draftsByChatId[chat.chatId] = ""; replyCandidates = null
        messages = messages + echo; composerFocusRequest += 1
    }
    status = "Checking session..."
    // One mailbox per chat id, created on that chat's first send, so sends to a chat run in the
    // order queued.
    val mailbox = textSendMailboxByChat.computeIfAbsent(chat.chatId) { DesktopTextSendMailbox() }
    val job = DesktopTextSendJob(
        text, config, chat, echo, sourceMetadata, knownMessageIds, epoch,
        priorSameText,
        askDoc,
    )
    // If the mailbox refuses the job, the echo is marked failed and the busy key released, so
    // nothing stays pending.
    if (!mailbox.offer(job)) {
        applyFailedEcho(chat.chatId, echo, epoch, "Send failed: Request failed")
        askDoc?.let { releaseDocQaBusy(it.key) }
        return
    }
    // The drain walks the mailbox jobs and awaits each dispatch before the next.
    mailbox.startDrain(scope) {
        for (queued in mailbox.jobs) dispatchQueuedTextSend(queued)
    }
}

/**
 * Runs one queued send. Every exit either releases the document busy key or hands it to
 * launchAssistantDocumentQa.
 */
private suspend fun DesktopChatState.dispatchQueuedTextSend(job: DesktopTextSendJob) {
    val text = job.text; val config = job.config; val chat = job.chat
    val echo = job.echo; val sourceMetadata = job.sourceMetadata
    val knownMessageIds = job.knownMessageIds; val epoch = job.epoch
    val priorSameText = job.priorSameText; val askDoc = job.askDoc
    try {
        val isFlore = isFloreChat(chat)
        if (!isFlore) {
            val readiness = withContext(Dispatchers.IO) {
                cachedOrCheckSessionReady(config, chat.sessionId)
            }
            // The session changed: only the busy key is released, with no UI update.
            if (epoch != sessionEpoch) {
                askDoc?.let { releaseDocQaBusy(it.key) }
                return
            }
            if (readiness == null) {
                applyFailedEcho(chat.chatId, echo, epoch, "Cannot verify session status. Refresh and try again.")
                // Marked FailedRetryable without a userMessageId, so a retry resends the whole
                // question.
                askDoc?.let { ask ->
                    askOps[ask.key]?.let { putAskOp(it.copy(state = AskDocOpState.FailedRetryable)) }
                    releaseDocQaBusy(ask.key)
                }
                return
            }
            if (!readiness.canSend) {
                applyFailedEcho(chat.chatId, echo, epoch, readiness.failureMessage())
                askDoc?.let { ask ->
                    askOps[ask.key]?.let { putAskOp(it.copy(state = AskDocOpState.FailedRetryable)) }
                    releaseDocQaBusy(ask.key)
                }
                return
            }
        }
        status = "Sending..."
        // Replaced by the server's echoed text when it is not blank.
        var confirmedQuestion = askDoc?.question
        val (sendState, refreshed) = withContext(Dispatchers.IO) {
            // enqueueAndAwait runs the send block and fetches messages, using
            // conversationMessagesFetcher when set and fetchMessages otherwise.
            enqueueAndAwait(
                config = config,
                chatId = chat.chatId,
                isFlore = isFlore,
                fetch = { activeConfig, chatId ->
                    conversationMessagesFetcher?.invoke(activeConfig, chat)
                        ?: fetchMessages(activeConfig, chatId)
                },
            ) {
                // A successful question is turned into a SendEnqueueResult with status "sent". A
                // failure throws AskLocalizedFailure with the localized text and a retryable flag,
                // which the catch below handles.
                if (askDoc != null) {
                    val outcome = sendAssistantDocumentQuestion(
                        config, chat.chatId, askDoc.question, askDoc.key, askDoc.documentId,
                        askPost(), timeoutMs = ASK_SEND_TIMEOUT_MS,
                    )
                    when (outcome) {
                        is AskSendResult.Ok -> {
                            confirmedQuestion = outcome.text.ifBlank { askDoc.question }
                            SendEnqueueResult(outcome.sendId, "sent", chat.chatId, outcome.text.ifBlank { askDoc.question }, "")
                        }
                        is AskSendResult.Failed -> throw AskLocalizedFailure(
                            askSideText(outcome.kind, askAiStrings()),
                            outcome.retryable,
                        )
                    }
                } else {
                    // textSendHttp, when set, replaces sendMessage.
                    textSendHttp?.invoke(config, chat.chatId, text)
                        ?: sendMessage(config, chat.chatId, text)
                }
            }
        }
        if (epoch != sessionEpoch) {
            askDoc?.let { releaseDocQaBusy(it.key) }
            return
        }
        // For a chat no longer open, reconciliation works on its cached list, with the echo
        // appended if missing so it can be replaced.
        val base = if (selectedChat?.chatId == chat.chatId) messages
            else conversationMessageCache[chat.chatId].orEmpty().let { cached ->
                if (cached.any { it.messageId == echo.messageId }) cached else cached + echo
            }
        val outcome = reconcileOptimisticSend(sendState, base, refreshed, echo, text, priorSameText)
        // Stored at once; both branches then overwrite it with the source-applied list.
        conversationMessageCache[chat.chatId] = outcome.messages
        if (selectedChat?.chatId != chat.chatId) {
            conversationMessageCache[chat.chatId] = DesktopOutgoingSourceStore.apply(outcome.messages)
        } else {
            // Source text is persisted only for a Sent text message matching the trimmed sent text
            // and carrying no media.
            val storedMessages = if (sendState is ComposerSendState.Sent && sourceMetadata != null) {
                persistOutgoingSourceMetadata(config, chat, epoch, knownMessageIds, refreshed, sourceMetadata) {
                    it.media == null && it.originalText?.trim() == text.trim()
                }
            } else null
            if (sendState is ComposerSendState.Sent) selectedCandidateDraft = null
            messages = storedMessages ?: DesktopOutgoingSourceStore.apply(outcome.messages)
            conversationMessageCache[chat.chatId] = messages
            status = outcome.status
        }
        // On success the busy key is not released here: the operation moves to Answering with the
        // server send id, and launchAssistantDocumentQa takes over.
        if (askDoc != null) {
            if (sendState is ComposerSendState.Sent) {
                val userMessageId = sendState.sendId
                val question = confirmedQuestion ?: askDoc.question
                // If the operation was removed in the meantime, no answer is launched.
                askOps[askDoc.key]?.let { live ->
                    val answering = live.copy(userMessageId = userMessageId, confirmedQuestion = question, state = AskDocOpState.Answering)
                    putAskOp(answering)
                    launchAssistantDocumentQa(answering)
                }
            } else {
                askOps[askDoc.key]?.let { putAskOp(it.copy(state = AskDocOpState.FailedRetryable)) }
                releaseDocQaBusy(askDoc.key)
            }
        }
    } catch (error: Exception) {
        if (askDoc != null) {
            val strings = askAiStrings()
            val message = (error as? AskLocalizedFailure)?.statusText ?: askSideText(AskAiErrorKind.Failed, strings)
            // Only an AskLocalizedFailure flagged non-retryable becomes FailedTerminal; any other
            // exception stays retryable.
            val retryable = error !is AskLocalizedFailure || error.retryable
            if (epoch == sessionEpoch) applyFailedEcho(chat.chatId, echo, epoch, message)
            askOps[askDoc.key]?.let {
                putAskOp(it.copy(state = if (retryable) AskDocOpState.FailedRetryable else AskDocOpState.FailedTerminal))
            }
            // Released even after an epoch change, so the next question is not blocked.
            releaseDocQaBusy(askDoc.key)
        } else if (epoch == sessionEpoch) {
            applyFailedEcho(chat.chatId, echo, epoch, "Send failed: ${error.message ?: "Request failed"}")
        }
    }
}

/**
 * Marks the echo failed and shows the status only when the session is unchanged and the echo's
 * chat is open.
 */
private fun DesktopChatState.applyFailedEcho(
    chatId: String,
    echo: ChatMessage,
    epoch: Int,
    statusText: String,
) {
    if (epoch != sessionEpoch) return
    if (selectedChat?.chatId == chatId) {
        messages = markLocalEchoFailed(messages, echo.messageId)
        status = statusText
    }
}

/**
 * Null unless a reply candidate was selected for the current draft.
 */
private fun DesktopChatState.outgoingSourceMetadata(sentText: String): DesktopOutgoingSourceMetadata? =
    selectedCandidateDraft?.let { draft ->
        buildOutgoingSourceMetadata(
            intentText = draft.intentText,
            candidateText = draft.candidateText,
            sentText = sentText,
        )
    }

/**
 * Null when the intent is blank or no candidate text exists. `edited` compares trimmed texts:
 * candidate "Hi there " sent as "Hi there" gives false; sent as "Hi there!" gives true.
 */
internal fun buildOutgoingSourceMetadata(
    intentText: String?,
    candidateText: String?,
    sentText: String,
): DesktopOutgoingSourceMetadata? {
    val intent = intentText?.takeIf { it.trim().isNotEmpty() } ?: return null
    val selected = candidateText ?: return null
    return DesktopOutgoingSourceMetadata(intent, selected.trim() != sentText.trim())
}

// Polls the conversation until the sent message shows up, then stores its source text by message id.
internal suspend fun DesktopChatState.persistOutgoingSourceMetadata(
    config: AuthConfig,
    chat: ChatSummary,
    epoch: Int,
    knownMessageIds: Set<String>,
    initialMessages: List<ChatMessage>?,
    metadata: DesktopOutgoingSourceMetadata,
    matches: (ChatMessage) -> Boolean,
): List<ChatMessage>? {
    var current = initialMessages
    // Up to 10 checks with 9 refetches 200 ms apart, so about 1.8 s of delay plus fetch time.
    repeat(10) { attempt ->
        if (epoch != sessionEpoch) return null
        // Picks the newest outbound message, by sortKeyMillis, that was not known before the send
        // and passes the caller's matcher.
        val targetId = current.orEmpty()
            .asSequence()
            .filter { it.isOutbound && it.messageId !in knownMessageIds && matches(it) }
            .maxByOrNull(ChatMessage::sortKeyMillis)
            ?.messageId
        if (targetId != null) {
            withContext(Dispatchers.IO) {
                DesktopOutgoingSourceStore.save(targetId, metadata.sourceText, metadata.edited)
            }
            // Returns the list with stored sources applied, or null if no list was ever obtained.
            return current?.let(DesktopOutgoingSourceStore::apply)
        }
        if (attempt < 9) {
            delay(200)
            current = withContext(Dispatchers.IO) {
                // A failed fetch becomes null, so that attempt finds nothing and polling
                // continues.
                runCatching { fetchMessages(config, chat.chatId) }.getOrNull()
            }
        }
    }
    // After all attempts the last list is still returned; only the source text goes unsaved.
    println("[outgoing-source-store] message id was not available after send")
    return current?.let(DesktopOutgoingSourceStore::apply)
}

/**
 * The picker runs on the caller's thread. A thrown error becomes a status message; a null pick,
 * meaning nothing chosen, does nothing; otherwise the draft is used as the caption.
 */
internal fun DesktopChatState.attach(pickMedia: () -> PickedMedia?) {
    val chat = selectedChat ?: return
    val config = authConfig ?: return
    val picked = try {
        pickMedia()
    } catch (e: Exception) {
        status = "Send failed: ${e.message ?: "Could not read file"}"
        return
    }
    if (picked == null) return
    sendMediaFlow(picked, chat, config, consumeDraft = true)
}
