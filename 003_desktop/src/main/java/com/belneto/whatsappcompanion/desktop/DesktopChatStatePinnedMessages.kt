/*
 * Manages pinned messages for the selected chat. It loads the pinned banner and group pin
 * permissions, caches them per chat, toggles pins optimistically, and jumps to a pinned message by
 * paging back through older history until it appears. These extension functions share
 * DesktopChatState's mutable fields. Background work runs in scope coroutines, and a result is
 * dropped when sessionEpoch or the selected chat id has changed since the request began.
 * openPinnedMessage feeds jumpToConversationMessage, which runs loadPinnedMessageHistory.
 * toggleMessagePinned then either reloads state through loadPinnedMessageState or rolls it back.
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
 * Caps how many pages are fetched during one search, not how many messages; each page is requested
 * with a limit of 100.
 */
internal const val PINNED_MESSAGE_SEARCH_PAGE_LIMIT = 50

/**
 * Pages backwards from the oldest known message until target's id is present. It returns the
 * merged list sorted ascending, with no notice when the target is found and a notice giving the
 * stop reason when it is not.
 */
internal suspend fun loadPinnedMessageHistory(
    initialMessages: List<ChatMessage>,
    target: ChatMessage,
    pageLimit: Int = PINNED_MESSAGE_SEARCH_PAGE_LIMIT,
    fetchPage: suspend (before: String, limit: Int) -> List<ChatMessage>,
): PinnedJumpHistoryResult {
    // A zero or negative limit throws IllegalArgumentException before any fetch.
    require(pageLimit > 0)

    var combined = initialMessages
    // The cursor is the timestamp of the oldest message by sortKeyMillis; an empty initial list
    // gives a null cursor, so the loop stops at once with ReachedBeginning.
    var before = combined.minByOrNull(ChatMessage::sortKeyMillis)?.messageTimestamp
    var previousBefore: String? = null
    var preservedPageCount = 0
    var stopReason: PinnedJumpHistoryStopReason? = null
    var loadFailed = false

    while (!combined.any { message -> message.messageId == target.messageId }) {
        val previousCursor = before
        if (previousCursor.isNullOrBlank()) {
            stopReason = PinnedJumpHistoryStopReason.ReachedBeginning
            break
        }
        // With the default of 50, the search stops with SearchLimitReached after 50 successful
        // pages.
        if (preservedPageCount >= pageLimit) {
            stopReason = PinnedJumpHistoryStopReason.SearchLimitReached
            break
        }

        previousBefore = previousCursor
        val page = try {
            fetchPage(previousCursor, 100)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            loadFailed = true
            break
        }
        if (page.isEmpty()) {
            stopReason = PinnedJumpHistoryStopReason.ReachedBeginning
            break
        }

        // distinctBy keeps the first occurrence, so existing entries win over copies from the new
        // page.
        combined = (combined + page).distinctBy { message -> message.messageId }
        preservedPageCount += 1
        if (combined.any { message -> message.messageId == target.messageId }) {
            break
        }

        // The next cursor comes from this page's oldest message; if it equals the cursor just
        // used, the server returned nothing older and looping again would repeat the same request
        // forever.
        before = page.minByOrNull(ChatMessage::sortKeyMillis)?.messageTimestamp
        if (before == previousBefore) {
            stopReason = PinnedJumpHistoryStopReason.CursorDidNotAdvance
            break
        }
    }

    val targetFound = combined.any { message -> message.messageId == target.messageId }
    val sortedMessages = combined
        .distinctBy { message -> message.messageId }
        .sortedBy(ChatMessage::sortKeyMillis)
    if (targetFound) return PinnedJumpHistoryResult(sortedMessages, notice = null)

    // Every break that leaves the target missing sets either loadFailed or stopReason, so
    // checkNotNull holds here.
    val displayReason = when {
        loadFailed -> PinnedJumpHistoryStopReason.LoadFailed
        else -> checkNotNull(stopReason)
    }
    return PinnedJumpHistoryResult(
        sortedMessages,
        notice = PinnedJumpHistoryNotice(target, displayReason),
    )
}

/**
 * Clears the in-flight pin ids and the jump target, counter and notice together.
 */
internal fun DesktopChatState.resetPinnedJumpUi() {
    updatingMessagePinIds = emptySet()
    pinnedJumpMessageId = null
    pinnedJumpRequest = 0
    pinnedJumpHistoryNotice = null
}

/**
 * Blanks the banner, count and group access as well as the jump state.
 */
internal fun DesktopChatState.resetPinnedMessageState() {
    pinnedMessages = emptyList()
    pinnedMessageCount = 0
    floreGroupPinAccess = null
    resetPinnedJumpUi()
}

/**
 * Restores the banner for chatId from the per-chat cache, or blanks it when nothing is cached.
 */
internal fun DesktopChatState.restorePinnedBanner(chatId: String) {
    val cached = pinnedStateByChatId[chatId]
    if (cached != null) {
        pinnedMessages = cached.messages
        pinnedMessageCount = cached.count
        floreGroupPinAccess = cached.floreGroupPinAccess
    } else {
        pinnedMessages = emptyList()
        pinnedMessageCount = 0
        floreGroupPinAccess = null
    }
    resetPinnedJumpUi()
}

/**
 * Stores the current banner fields under chatId so restorePinnedBanner can bring them back.
 */
internal fun DesktopChatState.rememberPinnedBanner(chatId: String) {
    pinnedStateByChatId[chatId] = PinnedBannerSnapshot(
        pinnedMessages,
        pinnedMessageCount,
        floreGroupPinAccess,
    )
}

/**
 * Without auth or a selected chat, everything pinned is cleared; otherwise the banner is fetched
 * first and group pin access second.
 */
internal suspend fun DesktopChatState.loadPinnedMessageState() {
    val config = authConfig
    val currentChat = selectedChat
    if (config == null || currentChat == null) {
        resetPinnedMessageState()
        return
    }
    val selectedChatId = currentChat.chatId
    val groupId = floreGroupIdForPins(currentChat)
    try {
        val snapshot = withContext(Dispatchers.IO) { fetchPinnedMessages(config, selectedChatId) }
        // The user may have switched chats during the fetch; applying the result now would show
        // another chat's pins.
        if (selectedChat?.chatId != selectedChatId) return
        pinnedMessages = snapshot.messages
        pinnedMessageCount = snapshot.totalCount
        val pinnedIds = snapshot.messages.mapTo(mutableSetOf()) { it.messageId }
        // Each loaded message's isPinned flag is set from whether its id is in the returned pinned
        // list.
        messages = messages.map { message -> message.copy(isPinned = pinnedIds.contains(message.messageId)) }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // On failure the existing banner is kept; the count is zeroed only when no pinned messages
        // are shown for the same chat.
        if (selectedChat?.chatId == selectedChatId && pinnedMessages.isEmpty()) {
            pinnedMessageCount = 0
        }
    }

    // access is null for a non-group chat, on a failed fetch, or when the chat changed meanwhile.
    val access = groupId?.let { pinGroupId ->
        try {
            withContext(Dispatchers.IO) { fetchFloreGroupPinAccess(config, pinGroupId) }
                .takeIf { selectedChat?.chatId == selectedChatId }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }
    floreGroupPinAccess = access
    // The snapshot is cached only while the same chat is still selected.
    if (selectedChat?.chatId == selectedChatId) {
        rememberPinnedBanner(selectedChatId)
    }
}

internal fun DesktopChatState.jumpToConversationMessage(
    message: ChatMessage,
    initialMessages: List<ChatMessage>,
    fetchPage: suspend (before: String, limit: Int) -> List<ChatMessage>,
) {
    val currentChat = selectedChat ?: return
    val selectedChatId = currentChat.chatId
    // Captured now so a result from an older session can be recognised and dropped.
    val requestEpoch = sessionEpoch
    scope.launch {
        val result = loadPinnedMessageHistory(
            initialMessages = initialMessages,
            target = message,
            fetchPage = fetchPage,
        )

        // Drop the result if the session or the selected chat changed meanwhile.
        if (requestEpoch != sessionEpoch || selectedChat?.chatId != selectedChatId) return@launch

        messages = result.messages
        pinnedJumpHistoryNotice = result.notice
        // The jump target is set only when the message was found; incrementing pinnedJumpRequest
        // gives each completed jump a new value, even when the target is the same message.
        pinnedJumpMessageId = message.messageId.takeIf { result.notice == null }
        pinnedJumpRequest += 1
    }
}

internal fun DesktopChatState.openPinnedMessage(
    message: ChatMessage,
    fetchPage: suspend (AuthConfig, String, String, Int) -> List<ChatMessage> = { config, chatId, before, limit ->
        withContext(Dispatchers.IO) { fetchMessages(config, chatId, before, limit) }
    },
) {
    val config = authConfig ?: return
    val selectedChatId = selectedChat?.chatId ?: return
    // Starts from the currently loaded messages and binds the page fetcher to the config and chat
    // id captured here.
    jumpToConversationMessage(message, messages) { before, limit ->
        fetchPage(config, selectedChatId, before, limit)
    }
}

internal fun DesktopChatState.toggleMessagePinned(message: ChatMessage) {
    val config = authConfig ?: return
    val currentChat = selectedChat ?: return
    // Does nothing when the pin action is hidden for this message or a pin update for it is
    // already in flight.
    if (!shouldShowDesktopPinAction(
            isFloreGroup = floreGroupIdForPins(currentChat) != null,
            canManageFlorePins = canManageDesktopFlorePins(floreGroupPinAccess),
            message = message,
        ) || message.messageId in updatingMessagePinIds) return

    val chatId = currentChat.chatId
    val newValue = !message.isPinned
    // These snapshots are restored if the server update fails.
    val previousMessages = messages
    val previousPinnedMessages = pinnedMessages
    val previousPinnedMessageCount = pinnedMessageCount

    updatingMessagePinIds = updatingMessagePinIds + message.messageId
    messages = messages.map { item ->
        if (item.messageId == message.messageId) item.copy(isPinned = newValue) else item
    }
    // Pinning adds the message, removes duplicates and sorts newest first; unpinning removes it by
    // id.
    pinnedMessages = if (newValue) {
        (pinnedMessages + message.copy(isPinned = true))
            .distinctBy { item -> item.messageId }
            .sortedByDescending(ChatMessage::sortKeyMillis)
    } else {
        pinnedMessages.filterNot { item -> item.messageId == message.messageId }
    }
    // coerceAtLeast keeps the count from going negative, so unpinning at a count of 0 leaves 0
    // rather than -1.
    pinnedMessageCount = (pinnedMessageCount + if (newValue) 1 else -1).coerceAtLeast(0)

    val requestEpoch = sessionEpoch
    scope.launch {
        try {
            withContext(Dispatchers.IO) { updateMessagePinned(config, chatId, message.messageId, newValue) }
            if (requestEpoch == sessionEpoch && selectedChat?.chatId == chatId) {
                // After success, pins are reloaded from the server so the optimistic values are
                // replaced.
                loadPinnedMessageState()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Rollback and the status message apply only when the session and chat are unchanged.
            if (requestEpoch == sessionEpoch && selectedChat?.chatId == chatId) {
                messages = previousMessages
                pinnedMessages = previousPinnedMessages
                pinnedMessageCount = previousPinnedMessageCount
                status = "Pin update failed: ${error.message ?: "Request failed"}"
            }
        } finally {
            // The in-flight id is released only in the same session.
            if (requestEpoch == sessionEpoch) {
                updatingMessagePinIds = updatingMessagePinIds - message.messageId
            }
        }
    }
}
