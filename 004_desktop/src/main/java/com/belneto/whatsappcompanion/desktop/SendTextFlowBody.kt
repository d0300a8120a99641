/*
 * Sends one text message from the desktop composer: for chats that are not Flore chats it first
 * checks that the session can send, then shows an optimistic local echo, sends and refreshes on
 * the IO dispatcher, and reconciles the echo with the refreshed server list. After each suspension
 * the session epoch is compared again, so a result from a superseded session never touches the
 * state. On a settled send the draft is cleared and outgoing source metadata may be persisted;
 * otherwise the draft and reply candidates are put back. The finally block clears sendingMessage
 * only for the current epoch.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.ComposerSendState
import com.belneto.whatsappcompanion.ReplyCandidatesResult
import com.belneto.whatsappcompanion.SendEnqueueResult
import com.belneto.whatsappcompanion.checkSessionReady
import com.belneto.whatsappcompanion.enqueueAndAwait
import com.belneto.whatsappcompanion.fetchMessages
import com.belneto.whatsappcompanion.reconcileOptimisticSend
import com.belneto.whatsappcompanion.sendMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * sourceMetadata and knownMessageIds only matter once the send settles as Sent;
 * candidatesBeforeSend is what gets restored when it does not.
 */
internal suspend fun sendTextFlowBody(
    chat: ChatSummary,
    epoch: Int,
    state: DesktopChatState,
    text: String,
    sourceMetadata: DesktopOutgoingSourceMetadata?,
    candidatesBeforeSend: ReplyCandidatesResult?,
    config: AuthConfig,
    knownMessageIds: Set<String>,
) {
    // This is declared outside the try so the catch block knows whether an echo was appended and
    // must be removed; null means the failure came before any state change.
    var localMessage: ChatMessage? = null
    try {
        val floreChat = isFloreChat(chat)
        if (!floreChat) {
            val readiness = withContext(Dispatchers.IO) {
                checkSessionReady(config, chat.sessionId)
            }
            // The readiness check suspends, so a session switch during it drops the result
            // silently, and the finally block then leaves sendingMessage alone.
            if (epoch != state.sessionEpoch) return
            if (readiness == null) {
                state.status = "Cannot verify session status. Refresh and try again."
                return
            }
            if (!readiness.canSend) {
                state.status = readiness.failureMessage()
                return
            }
        }
        state.status = "Sending..."
        // This is counted before the echo is appended, so the echo is not included; with two
        // earlier outbound "ok" messages, sending "ok" passes 2 as priorSameText.
        val priorDuplicateCount = state.messages.count {
            it.isOutbound && it.originalText == text
        }
        val optimistic = ChatMessage(
            messageId = "local-${System.currentTimeMillis()}",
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
        localMessage = optimistic
        // The composer is cleared at once, and the failure paths below refill it from restoreDraft
        // or from the message text and candidatesBeforeSend.
        state.messageDraft = ""
        state.replyCandidates = null
        state.messages = state.messages + optimistic

        val (sendState, refreshed) = withContext(Dispatchers.IO) {
            val phone = chat.phoneE164
            // Flore chats and chats without a phone number never call sendMessage, but they still
            // refresh.
            if (floreChat || phone == null) {
                // No send is attempted here, yet the refresh still runs so the reconciled list
                // reflects the server; a refresh error becomes an empty list.
                return@withContext ComposerSendState.Failed("Cannot send: no phone number", null) to
                    runCatching { fetchMessages(config, chat.chatId) }.getOrDefault(emptyList())
            }
            // runCatching turns a thrown send into a Failed state instead of reaching the outer
            // catch, so the refresh still happens.
            val result = runCatching {
                sendMessage(config, chat.chatId, text)
            }
            if (result.isFailure) {
                val error = result.exceptionOrNull()
                return@withContext ComposerSendState.Failed("Send failed: ${error?.message ?: "unknown"}", null) to
                    runCatching { fetchMessages(config, chat.chatId) }.getOrDefault(emptyList())
            }
            val response = result.getOrThrow()
            // The send settles before the refresh, so the refreshed list can already hold it.
            val sendState = response.toComposerSendState(config, chat.chatId)
            val refreshed = runCatching {
                fetchMessages(config, chat.chatId)
            }.getOrDefault(emptyList())
            sendState to refreshed
        }
        // The echo is reconciled only if the session is unchanged and the same chat is still
        // selected.
        if (epoch != state.sessionEpoch) return
        if (state.selectedChat?.chatId != chat.chatId) return

        val reconciled = reconcileOptimisticSend(
            sendState = sendState,
            current = state.messages,
            refreshed = refreshed,
            echo = optimistic,
            text = text,
            priorSameText = priorDuplicateCount,
        )
        // A send that did not settle as Sent only gets stored source metadata applied to the
        // reconciled list.
        state.messages = if (sendState !is ComposerSendState.Sent) {
            DesktopOutgoingSourceStore.apply(reconciled.messages)
        } else {
            // With source metadata, the store persists it against the refreshed messages that
            // matchesOutgoingText picks; a null result falls back to the reconciled list.
            val preserved = if (sourceMetadata == null) null else state.persistOutgoingSourceMetadata(
                config = config,
                chat = chat,
                epoch = epoch,
                knownMessageIds = knownMessageIds,
                initialMessages = refreshed,
                metadata = sourceMetadata,
            ) { matchesOutgoingText(text, it) }
            state.selectedCandidateDraft = null
            preserved ?: DesktopOutgoingSourceStore.apply(reconciled.messages)
        }
        if (sendState is ComposerSendState.Sent) {
            state.messageDraft = ""
            state.replyCandidates = null
        } else {
            // The draft is restored only when reconciliation supplies one, so a draft the user may
            // have typed since is kept otherwise.
            reconciled.restoreDraft?.let { state.messageDraft = it }
            state.replyCandidates = candidatesBeforeSend
        }
        state.status = reconciled.status
    } catch (error: Exception) {
        // This is reached by errors thrown outside the runCatching blocks; the echo is removed by
        // its local id, and the draft returns only if this chat is still open.
        if (epoch != state.sessionEpoch) return
        localMessage?.let { local ->
            state.messages = state.messages.filter { it.messageId != local.messageId }
            if (state.selectedChat?.chatId == chat.chatId) {
                state.messageDraft = text
                state.replyCandidates = candidatesBeforeSend
            }
        }
        state.status = "Send failed: ${error.message ?: "Request failed"}"
    } finally {
        // The flag is cleared only for the current session, so a stale send cannot clear the flag
        // of a newer one.
        if (epoch == state.sessionEpoch) {
            state.sendingMessage = false
        }
    }
}

/**
 * Only text messages match, compared after trimming, so a stored "hi " matches the sent "hi" but
 * any message with media never does.
 */
private fun matchesOutgoingText(text: String, message: ChatMessage): Boolean {
    return message.media == null && message.originalText?.trim() == text.trim()
}

/**
 * The send state for an enqueue answer, read the way enqueueAndAwait reads it: no send id is a
 * failure, a send the server already reports as sent is done, and any other send is polled until
 * it leaves the pending band. Flore chats never get here, so it is never read as a Flore send.
 */
private fun SendEnqueueResult?.toComposerSendState(config: AuthConfig, chatId: String): ComposerSendState =
    enqueueAndAwait(config, chatId, isFlore = false, fetch = { _, _ -> emptyList() }) { this }.first
