/*
 * Extension functions on DesktopChatState that fill, refresh and patch the message list of the
 * selected chat. loadMessages replaces the whole list, pollConversation checks for live changes
 * every three seconds and refetches when it sees one, and retranslateMessage swaps one message's
 * translation. Each does its network work on Dispatchers.IO and then checks the state again,
 * because the user may have switched chat or session in the meantime. A revoked login during
 * polling ends in signOut.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.AuthRevokedException
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.detectLiveChange
import com.belneto.whatsappcompanion.fetchLiveChatState
import com.belneto.whatsappcompanion.fetchMergedHistory
import com.belneto.whatsappcompanion.fetchMessages
import com.belneto.whatsappcompanion.nextMissingFromFetch
import com.belneto.whatsappcompanion.retranslateMessage
import com.belneto.whatsappcompanion.survivingEchoes
import com.belneto.whatsappcompanion.usesMergedHistory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Does nothing without a config and a selected chat, or while this message is already being
 * retranslated, since retranslatingMessageIds acts as a per-message lock.
 */
fun DesktopChatState.retranslateMessage(messageId: String, nextModel: Boolean = true) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    if (messageId in retranslatingMessageIds) return

    // Captured so that a result arriving after the session has changed is dropped.
    val epoch = sessionEpoch
    retranslatingMessageIds = retranslatingMessageIds + messageId

    scope.launch {
        try {
            val replacement = withContext(Dispatchers.IO) {
                retranslateMessage(config, messageId, false, nextModel)
            }
            // The chat or session changed while the request ran, so the result is dropped; finally
            // still runs.
            if (epoch != sessionEpoch || selectedChat?.chatId != chat.chatId) return@launch

            // Without a replacement the whole conversation is reloaded.
            if (replacement == null) {
                loadMessages()
                return@launch
            }

            // A non-blank readingLanguage on the chat wins; a blank or null one falls back to the
            // replacement's targetLanguage.
            val displayLanguage = selectedChat?.readingLanguage
                ?.takeIf { it.isNotBlank() }
                ?: replacement.targetLanguage

            var replaced = false
            messages = messages.map { message ->
                if (message.messageId != messageId) {
                    message
                } else {
                    replaced = true
                    message.copy(translation = replacement.copy(targetLanguage = displayLanguage))
                }
            }
            // The message may have left the list during the request, for example after a reload,
            // so a full reload follows.
            if (replaced) {
                status = "Translation updated"
            } else {
                loadMessages()
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (epoch == sessionEpoch && selectedChat?.chatId == chat.chatId) {
                status = "Translation failed: ${error.message ?: "Request failed"}"
            }
        } finally {
            // Under a newer epoch the set is left untouched.
            if (epoch == sessionEpoch) {
                retranslatingMessageIds = retranslatingMessageIds - messageId
            }
        }
    }
}

/**
 * With no config or chat, clears the list along with pinned state, draft and reply candidates.
 */
suspend fun DesktopChatState.loadMessages() {
    val config = authConfig
    val chat = selectedChat
    if (config == null || chat == null) {
        messages = emptyList()
        resetPinnedMessageState()
        messageDraft = ""
        resetReplyCandidates()
        return
    }

    loadingMessages = true
    // Cleared before fetching so the previous chat's messages never show; after a failed fetch the
    // list stays empty. The draft, reply candidates and pinned state are the chat's, so a reload
    // of the same chat keeps them.
    messages = emptyList()
    if (lastLoadedChatId != chat.chatId) {
        resetPinnedMessageState()
        messageDraft = ""
        resetReplyCandidates()
    }
    lastLoadedChatId = chat.chatId

    try {
        // On failure only status changes and the list stays empty.
        messages = DesktopOutgoingSourceStore.apply(
            withContext(Dispatchers.IO) { fetchConversationMessages(config, chat) }
        )
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        status = "Messages error: ${error.message ?: "Request failed"}"
    } finally {
        loadingMessages = false
    }

    // Runs even when the fetch failed.
    loadPinnedMessageState()
}

/**
 * Loops until it is cancelled or the login is revoked. isWindowActive is fixed for the whole call,
 * so the caller has to restart polling for a new value to take effect.
 */
suspend fun DesktopChatState.pollConversation(isWindowActive: Boolean) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    // Carried across iterations so nextMissingFromFetch can track ids that the live state reported
    // but the full fetch lacked.
    var missingFromFetch = emptySet<String>()
    try {
        while (true) {
            delay(3_000L)
            val canPoll = isWindowActive && !sendingMessage && !loadingMessages
            if (!canPoll) continue

            try {
                // The newest server timestamp serves as the cursor. Ids starting with "local-" are
                // skipped so unsent local messages do not move it, and with no server messages the
                // cursor is null.
                val after = messages
                    .filterNot { it.messageId.startsWith("local-") }
                    .maxByOrNull { it.messageTimestamp }
                    ?.messageTimestamp
                val live = withContext(Dispatchers.IO) {
                    fetchLiveChatState(config, chat.chatId, after)
                }
                if (!detectLiveChange(live.newMessages, messages, missingFromFetch)) continue

                val loaded = DesktopOutgoingSourceStore.apply(
                    withContext(Dispatchers.IO) { fetchConversationMessages(config, chat) }
                )
                // The result is applied only if the chat is still selected and no send is in
                // progress. Local echoes that survivingEchoes keeps are appended after the fetched
                // list.
                if (selectedChat?.chatId == chat.chatId && !sendingMessage) {
                    val echoes = survivingEchoes(messages, loaded)
                    val fetchedIds = loaded.mapTo(mutableSetOf()) { it.messageId }
                    missingFromFetch = nextMissingFromFetch(missingFromFetch, fetchedIds, live.newMessages)
                    if (!sendingMessage) {
                        messages = loaded + echoes
                    }
                }
                // Pin and unpin system events reload the pinned state.
                if (live.newMessages.any {
                        it.payloadJson?.get("system_event") in setOf("message_pinned", "message_unpinned")
                    }
                ) {
                    loadPinnedMessageState()
                }
            } catch (error: AuthRevokedException) {
                throw error
            } catch (error: Exception) {
                // Transient failures are ignored; the next poll retries.
            }
        }
    } catch (error: AuthRevokedException) {
        signOut("Signed in elsewhere. Please sign in again.")
    }
}

/**
 * Chats for which usesMergedHistory holds read the merged history items; all others use the plain
 * message fetch.
 */
private fun fetchConversationMessages(config: AuthConfig, chat: ChatSummary): List<ChatMessage> =
    if (usesMergedHistory(chat.channelType, chat.chatType)) {
        fetchMergedHistory(config, chat.chatId).items
    } else {
        fetchMessages(config, chat.chatId)
    }
