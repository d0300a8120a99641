/*
 * Keeps the selected chat's pinned messages in DesktopChatState: it loads the pinned list and
 * group pin access, jumps to a pinned message by paging back through older history, and pins or
 * unpins a message before the server confirms. Each async path captures the chat id before
 * suspending, plus the session epoch where it launches, and drops results if either has changed.
 * toggleMessagePinned changes the local lists first, then calls the server. On success it reloads
 * through loadPinnedMessageState; on failure it restores the captured snapshots.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.fetchFloreGroupPinAccess
import com.belneto.whatsappcompanion.fetchMessages
import com.belneto.whatsappcompanion.fetchPinnedMessages
import com.belneto.whatsappcompanion.sortKeyMillis
import com.belneto.whatsappcompanion.updateMessagePinned
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Counts pages, not messages; each fetch asks for 100, so one search reads at most 5,000 older
 * messages.
 */
internal const val PINNED_MESSAGE_SEARCH_PAGE_LIMIT = 50

// Pages backwards through the chat history until the target message is loaded or the search stops.
internal suspend fun loadPinnedMessageHistory(
    initialMessages: List<ChatMessage>,
    target: ChatMessage,
    pageLimit: Int = PINNED_MESSAGE_SEARCH_PAGE_LIMIT,
    fetchPage: suspend (before: String, limit: Int) -> List<ChatMessage>
): PinnedJumpHistoryResult {
    require(pageLimit > 0)
    var combined = initialMessages
    // With no initial messages the cursor is null, so the loop stops at once with
    // ReachedBeginning.
    var before = combined.minByOrNull(::sortKeyMillis)?.messageTimestamp
    var loadedPages = 0
    var stopReason: PinnedJumpHistoryStopReason? = null
    // If the target is already loaded, nothing is fetched and the result carries no notice.
    while (combined.none { it.messageId == target.messageId }) {
        val cursor = before.orEmpty()
        if (cursor.isBlank()) {
            stopReason = PinnedJumpHistoryStopReason.ReachedBeginning
            break
        }
        if (loadedPages >= pageLimit) {
            stopReason = PinnedJumpHistoryStopReason.SearchLimitReached
            break
        }
        val requestedBefore = cursor
        val page = try {
            fetchPage(requestedBefore, 100)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            stopReason = PinnedJumpHistoryStopReason.LoadFailed
            break
        }
        if (page.isEmpty()) {
            stopReason = PinnedJumpHistoryStopReason.ReachedBeginning
            break
        }
        // Pages can overlap at their timestamp boundary, so duplicates by messageId are dropped.
        combined = (combined + page).distinctBy { it.messageId }
        loadedPages += 1
        if (combined.any { it.messageId == target.messageId }) break
        val oldestLoaded = page.minByOrNull(::sortKeyMillis)
        val nextBefore = oldestLoaded?.messageTimestamp
        // If the oldest message on the new page has the same timestamp as the cursor, for example
        // 100 messages sharing one timestamp, the next request would repeat this one.
        if (nextBefore == requestedBefore) {
            stopReason = PinnedJumpHistoryStopReason.CursorDidNotAdvance
            break
        }
        before = nextBefore
    }
    // stopReason is non-null whenever the target is missing, because every break taken without the
    // target sets it.
    val sorted = combined.distinctBy { it.messageId }.sortedBy(::sortKeyMillis)
    return if (combined.any { it.messageId == target.messageId }) {
        PinnedJumpHistoryResult(sorted, null)
    } else {
        PinnedJumpHistoryResult(
            sorted,
            PinnedJumpHistoryNotice(
                pinned = target,
                reason = checkNotNull(stopReason)
            )
        )
    }
}

/**
 * Used when there is no auth config or selected chat, so stale pins never carry over between
 * chats.
 */
internal fun DesktopChatState.resetPinnedMessageState() {
    pinnedMessages = emptyList()
    pinnedMessageCount = 0
    floreGroupPinAccess = null
    updatingMessagePinIds = emptySet()
    pinnedJumpMessageId = null
    pinnedJumpRequest = 0
    pinnedJumpHistoryNotice = null
}

internal suspend fun DesktopChatState.loadPinnedMessageState() {
    val config = authConfig ?: return resetPinnedMessageState()
    val chat = selectedChat ?: return resetPinnedMessageState()
    val chatId = chat.chatId
    val groupId = floreGroupIdForPins(chat)
    try {
        val snapshot = withContext(Dispatchers.IO) {
            fetchPinnedMessages(config, chatId)
        }
        // The user may have switched chats while the fetch ran; the snapshot is then discarded.
        if (selectedChat?.chatId != chatId) return
        pinnedMessages = snapshot.messages
        pinnedMessageCount = snapshot.totalCount
        val pinnedIds = snapshot.messages.mapTo(linkedSetOf()) { it.messageId }
        // Recomputes isPinned on the loaded messages from the snapshot's ids.
        messages = messages.map { it.copy(isPinned = it.messageId in pinnedIds) }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // On failure any pins already shown are kept; the count is zeroed only when the list is
        // empty.
        if (selectedChat?.chatId == chatId && pinnedMessages.isEmpty()) {
            pinnedMessageCount = 0
        }
    }
    if (groupId == null) {
        floreGroupPinAccess = null
        return
    }
    floreGroupPinAccess = try {
        val access = withContext(Dispatchers.IO) {
            fetchFloreGroupPinAccess(config, groupId)
        }
        // Access fetched for a chat that is no longer selected becomes null.
        access.takeIf { selectedChat?.chatId == chatId }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }
}

internal fun DesktopChatState.openPinnedMessage(
    message: ChatMessage,
    fetchPage: suspend (
        config: AuthConfig,
        chatId: String,
        beforeTimestamp: String,
        limit: Int
    ) -> List<ChatMessage> = { config, chatId, before, limit ->
        withContext(Dispatchers.IO) { fetchMessages(config, chatId, before, limit) }
    }
) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    val chatId = chat.chatId
    // Captured so a jump finishing after a session change does not write into the new session.
    val epoch = sessionEpoch
    scope.launch {
        val result = loadPinnedMessageHistory(messages, message) { before, limit ->
            fetchPage(config, chatId, before, limit)
        }
        if (epoch != sessionEpoch || selectedChat?.chatId != chatId) return@launch
        messages = result.messages
        pinnedJumpHistoryNotice = result.notice
        // Set only when the target was found; the counter rises on every completion, so two jumps
        // to the same message still change state.
        pinnedJumpMessageId = message.messageId.takeIf { result.notice == null }
        pinnedJumpRequest += 1
    }
}

internal fun DesktopChatState.toggleMessagePinned(message: ChatMessage) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    val canManage = shouldShowDesktopPinAction(
        isFloreGroup = floreGroupIdForPins(chat) != null,
        canManageFloreGroup = canManageDesktopFlorePins(floreGroupPinAccess),
        message = message
    )
    // Also ignores a second toggle while this message's request is still in flight.
    if (!canManage || message.messageId in updatingMessagePinIds) return

    val chatId = chat.chatId
    val nextPinned = !message.isPinned
    // Snapshots taken before the optimistic change, used for rollback if the request fails.
    val previousMessages = messages
    val previousPinnedMessages = pinnedMessages
    val previousCount = pinnedMessageCount
    updatingMessagePinIds = updatingMessagePinIds + message.messageId
    messages = messages.map { item ->
        if (item.messageId == message.messageId) item.copy(isPinned = nextPinned) else item
    }
    if (nextPinned) {
        // Pinning inserts the message and keeps the list newest first.
        pinnedMessages = (pinnedMessages + message.copy(isPinned = true))
            .distinctBy { it.messageId }
            .sortedByDescending(::sortKeyMillis)
    } else {
        pinnedMessages = pinnedMessages.filterNot { it.messageId == message.messageId }
    }
    // Unpinning when the count is already 0 leaves it at 0 rather than -1.
    pinnedMessageCount = (previousCount + if (nextPinned) 1 else -1).coerceAtLeast(0)

    val epoch = sessionEpoch
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                updateMessagePinned(config, chatId, message.messageId, nextPinned)
            }
            if (epoch == sessionEpoch && selectedChat?.chatId == chatId) {
                // Replaces the optimistic values with the server's pinned list and count.
                loadPinnedMessageState()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (epoch == sessionEpoch && selectedChat?.chatId == chatId) {
                messages = previousMessages
                pinnedMessages = previousPinnedMessages
                pinnedMessageCount = previousCount
                status = "Pin update failed: ${error.message ?: "Request failed"}"
            }
        } finally {
            // A newer session has already reset updatingMessagePinIds, so only the same session
            // removes the id.
            if (epoch == sessionEpoch) {
                updatingMessagePinIds = updatingMessagePinIds - message.messageId
            }
        }
    }
}
