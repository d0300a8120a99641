/*
 * Extension functions on DesktopChatState that load the inbox, the category list, the memory gate,
 * a category filter and the selected chat's categories, and that poll the inbox in the background.
 * Each function reads sessionEpoch and usually authConfig before a network call and writes results
 * only if both are unchanged afterwards, so a sign-out or account switch during a request drops
 * its stale result. Fetches run on Dispatchers.IO and state is written after returning from that
 * context. The suspend variants run in the caller's coroutine; the others start their own on
 * scope.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.AuthRevokedException
import com.belneto.whatsappcompanion.fetchAllChats
import com.belneto.whatsappcompanion.fetchAssistantMemoryEnabled
import com.belneto.whatsappcompanion.fetchCategories
import com.belneto.whatsappcompanion.fetchChatCategories
import com.belneto.whatsappcompanion.fetchInboxPages
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fetches the first inbox page, replaces the chat list, selects the first chat and reports the
 * count in status; on failure it clears the chat list, the selection and the messages.
 */
internal fun DesktopChatState.loadChats(
    config: AuthConfig,
    successPrefix: String = "Loaded",
    clearSessionOn401: Boolean = false,
) {
    // Captured before the request so the result can be dropped if a sign-out or new session bumps
    // the epoch while the fetch runs.
    val generation = sessionEpoch
    loadingChats = true
    status = "Loading chats..."
    scope.launch {
        try {
            val chatPage = withContext(Dispatchers.IO) { fetchInboxPages(config, 1, includeTakeover = showTakeoverChats) }
            if (generation != sessionEpoch) return@launch
            // A different server or account invalidates all per-account state.
            if (authConfig?.baseUrl != config.baseUrl || authConfig?.apiKey != config.apiKey) {
                resetCategoryState()
                resetMemoryState()
                resetAiChannelState()
                resetAccountPreferencesState()
                resetAccountManagementState()
                resetChatFlagsState()
                resetContactSettingsState()
                resetManagedChatsState()
                resetHistoryImportState()
                resetReplyCandidates()
            }
            // Assigned only after the comparison above, so that comparison sees the previous
            // account's config.
            authConfig = config
            setChats(chatPage)
            // The selection is reset on every full load and becomes null when the page is empty.
            selectedChat = chatPage.items.firstOrNull()
            // For example, 25 items with mayHaveMore and the default prefix give "Loaded 25 chats
            // (more to load)".
            status = if (chatPage.mayHaveMore) "$successPrefix ${chatPage.items.size} chats (more to load)" else "$successPrefix ${chatPage.items.size} chats"
        } catch (error: Exception) {
            if (generation != sessionEpoch) return@launch
            clearChats()
            selectedChat = null
            messages = emptyList()
            status = "Error: ${error.message ?: "Request failed"}"
            // A 401 is recognised only by the text of the error message, and the stored session is
            // cleared only when the caller asked for it.
            if (clearSessionOn401 && error.message?.contains("401") == true) {
                DesktopSessionStore.clear()
                signedInEmail = null
                status = if (error.message?.contains("signed_in_elsewhere") == true) "Signed in elsewhere. Please sign in again." else "Session expired. Please sign in again."
            }
        } finally {
            // The flag is left alone when the epoch has moved on, so a newer session's load state
            // is not cleared by this older request.
            if (generation == sessionEpoch) loadingChats = false
        }
    }
}

/**
 * The flag flips before the reload so loadChats sends the new value; without a config only the
 * flag changes.
 */
internal fun DesktopChatState.toggleTakeoverChats() {
    showTakeoverChats = !showTakeoverChats
    val config = authConfig ?: return
    loadChats(config)
}

internal suspend fun DesktopChatState.loadCategories() {
    val config = authConfig ?: run {
        categories = emptyList()
        return
    }
    val generation = sessionEpoch
    try {
        val loaded = withContext(Dispatchers.IO) {
            // Passes the default locale's language code, for example "en".
            fetchCategories(config, Locale.getDefault().language)
        }
        if (generation == sessionEpoch && authConfig == config) categories = loaded
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        if (generation != sessionEpoch || authConfig != config) return
        categories = emptyList()
        status = "Categories error: ${error.message ?: "Request failed"}"
    }
}

internal suspend fun DesktopChatState.loadAssistantMemoryGate() {
    val config = authConfig
    // Reset before the fetch, so the gate stays off while the request runs, when there is no
    // config and when the request fails.
    assistantMemoryEnabled = false
    if (config == null) return
    val generation = sessionEpoch
    try {
        val enabled = withContext(Dispatchers.IO) { fetchAssistantMemoryEnabled(config) }
        if (generation == sessionEpoch && authConfig == config) assistantMemoryEnabled = enabled
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        if (generation != sessionEpoch || authConfig != config) return
        assistantMemoryEnabled = false
    }
}

internal fun DesktopChatState.selectCategory(categoryId: String?) {
    // A null or blank id clears the filter, and bumping the request id makes any category load
    // still in flight discard its result.
    val selected = categoryId?.takeIf { it.isNotBlank() }
    if (selected == null) {
        categoryFilterRequestId += 1
        selectedCategoryId = null
        categoryChatIds = null
        return
    }
    // A repeat selection is skipped only when its id list is complete; an incomplete list is
    // fetched again.
    if (selectedCategoryId == selected && categoryChatIds?.complete == true) return
    val config = authConfig ?: return
    val generation = sessionEpoch
    // Only the newest request applies its result: select A (request 4), then B (request 5), and
    // A's reply fails the check below because 4 is not 5.
    categoryFilterRequestId += 1
    val request = categoryFilterRequestId
    status = "Loading category..."
    scope.launch {
        try {
            val ids = CategoryChatIds.of(withContext(Dispatchers.IO) { fetchAllChats(config, selected) })
            if (generation == sessionEpoch && authConfig == config && request == categoryFilterRequestId) {
                // selectedCategoryId changes only when the load succeeds, so the previous filter
                // stays active while loading and after a failure.
                selectedCategoryId = selected
                categoryChatIds = ids
                status = if (ids.complete) "Category loaded: ${ids.ids.size} chats" else "Category loaded: ${ids.ids.size}+ chats (too many to list in full)"
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (generation != sessionEpoch || authConfig != config || request != categoryFilterRequestId) return@launch
            status = "Category filter failed: ${error.message ?: "Request failed"}"
        }
    }
}

internal suspend fun DesktopChatState.loadChatCategories() {
    val config = authConfig
    val chat = selectedChat
    // Cleared first so the previous chat's categories are never shown for this chat.
    chatCategoryIds = emptySet()
    if (config == null || chat == null || !chat.canCategorize) {
        chatCategoriesLoading = false
        return
    }
    val generation = sessionEpoch
    chatCategoriesLoading = true
    try {
        val response = withContext(Dispatchers.IO) { fetchChatCategories(config, chat.chatId) }
        if (generation != sessionEpoch || authConfig != config || selectedChat?.chatId != chat.chatId) return
        chatCategoryIds = if (response.canCategorize) response.categoryIds else emptySet()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        if (generation != sessionEpoch || authConfig != config || selectedChat?.chatId != chat.chatId) return
        status = "Chat categories error: ${error.message ?: "Request failed"}"
    } finally {
        // Only the request for the chat still selected clears the flag; a newer chat's load owns
        // it otherwise.
        if (generation == sessionEpoch && authConfig == config && selectedChat?.chatId == chat.chatId) {
            chatCategoriesLoading = false
        }
    }
}

/**
 * Saves the whole toggled set for the selected chat and then adopts the set returned by
 * saveChatCategoryIds rather than the local guess.
 */
internal fun DesktopChatState.toggleChatCategory(categoryId: String) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    // updatingChatCategories admits one save at a time, so a toggle made while a save is running
    // is ignored.
    if (!chat.canCategorize || updatingChatCategories || categoryId.isBlank()) return
    // Toggles membership: with {a, b}, toggling b gives {a} and toggling c gives {a, b, c}.
    val nextCategoryIds = if (chatCategoryIds.contains(categoryId)) chatCategoryIds - categoryId else chatCategoryIds + categoryId
    val generation = sessionEpoch
    // Captured now so the filter is refreshed only if the user still has the same category filter
    // when the save finishes.
    val activeCategoryFilter = selectedCategoryId
    updatingChatCategories = true
    scope.launch {
        try {
            val savedIds = withContext(Dispatchers.IO) { saveChatCategoryIds(config, chat, nextCategoryIds) }
            if (generation != sessionEpoch || authConfig != config || selectedChat?.chatId != chat.chatId) return@launch
            chatCategoryIds = savedIds
            status = "Categories updated"
            // Refresh the active category filter so it reflects the change.
            if (activeCategoryFilter != null && selectedCategoryId == activeCategoryFilter) {
                try {
                    val refreshed = CategoryChatIds.of(withContext(Dispatchers.IO) { fetchAllChats(config, activeCategoryFilter) })
                    if (generation == sessionEpoch && authConfig == config && selectedCategoryId == activeCategoryFilter) categoryChatIds = refreshed
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (revoked: AuthRevokedException) {
                    // Rethrown so the outer handler below signs the user out.
                    throw revoked
                } catch (refreshError: Exception) {
                    if (generation == sessionEpoch && authConfig == config) {
                        status = "Categories updated. Filter refresh failed: ${refreshError.message ?: "Request failed"}"
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (revoked: AuthRevokedException) {
            // A revoked session signs out only if it belongs to the current epoch.
            if (generation == sessionEpoch) signOut("Signed in elsewhere. Please sign in again.")
        } catch (error: Exception) {
            if (generation != sessionEpoch || authConfig != config || selectedChat?.chatId != chat.chatId) return@launch
            status = "Category update failed: ${error.message ?: "Request failed"}"
        } finally {
            // The flag is cleared only for the same session and account.
            if (generation == sessionEpoch && authConfig == config) updatingChatCategories = false
        }
    }
}

/**
 * Every 15 seconds, refetches as many inbox pages as are loaded and, if a category filter is
 * active, its id list; the loop ends only on cancellation or a revoked session. The config is read
 * once, so after an account change results are fetched but never applied.
 */
internal suspend fun DesktopChatState.pollChatList() {
    val config = authConfig ?: return
    while (true) {
        delay(15_000L)
        // A poll is skipped while a full load or a load-more runs, so it cannot overwrite that load's result.
        if (loadingChats || loadingMoreChats) continue
        try {
            // Requesting chatsPagesLoaded pages keeps the list from shrinking back to the first
            // page on each poll.
            val chatPage = withContext(Dispatchers.IO) { fetchInboxPages(config, chatsPagesLoaded, includeTakeover = showTakeoverChats) }
            if (authConfig == config) {
                setChats(chatPage)
                // The selection is kept by chatId and swapped for the fresh copy; a chat that no
                // longer appears stays selected as it was.
                selectedChat = selectedChat?.let { selected ->
                    chatPage.items.firstOrNull { it.chatId == selected.chatId } ?: selected
                }
            }
            val activeCategoryId = selectedCategoryId
            if (activeCategoryId == null || authConfig != config) continue
            try {
                val refreshed = CategoryChatIds.of(withContext(Dispatchers.IO) { fetchAllChats(config, activeCategoryId) })
                if (authConfig == config && selectedCategoryId == activeCategoryId) categoryChatIds = refreshed
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (revoked: AuthRevokedException) {
                throw revoked
            } catch (filterError: Exception) {
                if (authConfig != config || selectedCategoryId != activeCategoryId) continue
                status = "Category filter refresh failed: ${filterError.message ?: "Request failed"}"
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (revoked: AuthRevokedException) {
            // Returning after signOut stops the polling loop.
            signOut("Signed in elsewhere. Please sign in again.")
            return
        } catch (error: Exception) {
            // Other failures are retried on the next poll.
        }
    }
}

/**
 * Refetches the inbox with one more page than is loaded and replaces the whole chat list with the
 * result.
 */
internal fun DesktopChatState.loadMoreChats() {
    val config = authConfig ?: return
    // One load-more at a time, and only when the last result said more may exist.
    if (loadingMoreChats || !chatsMayHaveMore) return
    val generation = sessionEpoch
    // The loaded count is treated as at least 1: 0 or 1 loaded pages request 2, and 3 request 4.
    val targetPages = (chatsPagesLoaded.coerceAtLeast(1)) + 1
    loadingMoreChats = true
    scope.launch {
        try {
            val chatPage = withContext(Dispatchers.IO) { fetchInboxPages(config, targetPages, includeTakeover = showTakeoverChats) }
            if (generation != sessionEpoch || authConfig != config) return@launch
            setChats(chatPage)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            if (generation != sessionEpoch || authConfig != config) return@launch
            status = "Load more failed: ${failure.message ?: "Request failed"}"
        } finally {
            if (generation == sessionEpoch) loadingMoreChats = false
        }
    }
}
