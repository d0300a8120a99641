/*
 * Loads the desktop chat list, category data and the assistant memory flag, and writes each result
 * back into DesktopChatState. Network calls run on Dispatchers.IO. Injectable fetcher properties
 * such as inboxPagesFetcher are used when set; otherwise the library fetch functions are called.
 * Before each request the code captures sessionEpoch, and often authConfig, the filter or the
 * selected chat, then compares them afterwards so that a response overtaken by a sign-out, account
 * switch or newer selection is dropped. Every handler rethrows CancellationException so coroutine
 * cancellation is not reported as a failure. pollChatList repeats the list fetch every 15 seconds
 * and skips ticks while loadChats or loadMoreChats has a loading flag set.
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Starts a first-page inbox load in scope and returns at once. successPrefix begins the success
 * status text. When clearSessionOn401 is true, a failure is turned into a login error through
 * desktopRestoreFailure, and the stored session may be cleared.
 */
internal fun DesktopChatState.loadChats(config: AuthConfig, successPrefix: String = "Loaded", clearSessionOn401: Boolean = false) {
    // The epoch and the takeover filter are captured here so a result that arrives after a
    // sign-out or a filter toggle is discarded instead of overwriting newer state.
    val epoch = sessionEpoch
    val takeover = showTakeoverChats
    loadingChats = true
    status = "Loading chats..."
    scope.launch {
        try {
            // Requests page 1 with the captured takeover flag rather than the live one, so the
            // request matches the staleness check that follows.
            val result = withContext(Dispatchers.IO) { inboxPagesFetcher?.invoke(config, 1, takeover) ?: loadInitialInboxPage(config, this@loadChats) }
            if (epoch != sessionEpoch || takeover != showTakeoverChats) return@launch
            // On the first load authConfig is still null, so sameAccount is false and all
            // per-account state is reset.
            val sameAccount = authConfig?.baseUrl == config.baseUrl && authConfig?.apiKey == config.apiKey
            if (!sameAccount) {
                // These resets clear the previous account's state before the new account's chats
                // are shown.
                resetCategoryState(); resetMemoryState(); resetAiChannelState()
                resetAccountPreferencesState(); resetAccountManagementState(); resetChatFlagsState()
                resetContactSettingsState(); resetManagedChatsState(); resetHistoryImportState()
                resetReplyCandidates()
            }
            authConfig = config
            loginError = null
            setChats(result)
            // An empty result leaves no chat selected.
            selectedChat = result.items.firstOrNull()
            // For example, with successPrefix "Loaded", 20 items and mayHaveMore set, the status
            // reads "Loaded 20 chats (more to load)".
            status = if (result.mayHaveMore) "$successPrefix ${result.items.size} chats (more to load)" else "$successPrefix ${result.items.size} chats"
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // A failure from a superseded load is ignored so it cannot clear a newer list.
            if (epoch != sessionEpoch || takeover != showTakeoverChats) return@launch
            clearChats()
            selectedChat = null
            messages = emptyList()
            status = "Error: ${error.message ?: "Request failed"}"
            if (clearSessionOn401) {
                // desktopRestoreFailure decides the login error text and whether the saved session
                // file should be deleted.
                val restoreFailure = desktopRestoreFailure(error)
                loginError = restoreFailure.loginError
                status = restoreFailure.loginError
                // The retry action re-runs session restore rather than this load.
                loginRetry = { restoreSession() }
                if (restoreFailure.clearSessionFile) {
                    DesktopSessionStore.clear()
                    signedInEmail = null
                }
            }
        } finally {
            // Only the load from the current epoch and filter clears the flag, because a newer
            // load owns it.
            if (epoch == sessionEpoch && takeover == showTakeoverChats) loadingChats = false
        }
    }
}

/** Toggles the takeover-only chat-list filter and reloads the inbox. */
internal fun DesktopChatState.toggleTakeoverChats() {
    // The flag flips even when there is no account, but the reload happens only if authConfig is
    // set.
    showTakeoverChats = !showTakeoverChats
    loadChats(authConfig ?: return)
}

/**
 * Replaces categories with the server list for the default locale's language code. It must run
 * after authConfig is set; otherwise the list is emptied.
 */
internal suspend fun DesktopChatState.loadCategories() {
    val config = authConfig
    if (config == null) { categories = emptyList(); return }
    val epoch = sessionEpoch
    try {
        val result = withContext(Dispatchers.IO) {
            categoriesListFetcher?.invoke(config, Locale.getDefault().language)
                ?: fetchCategories(config, Locale.getDefault().language)
        }
        // Both the epoch and the exact config are checked, so a response for a previous account is
        // dropped even within one epoch.
        if (epoch != sessionEpoch || authConfig != config) return
        categories = result
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        if (epoch != sessionEpoch || authConfig != config) return
        // A failed load empties the list instead of keeping entries that may be outdated.
        categories = emptyList()
        logCategoryFailure("list", error); status = "Couldn't load category list"
    }
}

// Discovers whether assistant memory is enabled; fails closed to false.
internal suspend fun DesktopChatState.loadAssistantMemoryGate() {
    val config = authConfig
    // The flag is cleared before the request, so it reads as disabled while the check is pending
    // and when there is no account.
    assistantMemoryEnabled = false
    if (config == null) return
    val epoch = sessionEpoch
    try {
        val enabled = withContext(Dispatchers.IO) { fetchAssistantMemoryEnabled(config) }
        if (epoch != sessionEpoch || authConfig != config) return
        assistantMemoryEnabled = enabled
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        if (epoch != sessionEpoch || authConfig != config) return
        assistantMemoryEnabled = false // fail-closed
    }
}

/** Applies the category filter by loading the chat ids in the category; a blank or null id
 * clears the filter. A request id drops responses that a newer selection has overtaken. */
internal fun DesktopChatState.selectCategory(categoryId: String?) {
    // A blank id is treated the same as null and clears the filter.
    val normalized = categoryId?.takeIf { it.isNotBlank() }
    if (normalized == null) {
        // Bumping the request id invalidates any filter fetch still in flight, so it cannot
        // reapply the filter after it was cleared.
        categoryFilterRequestId++
        selectedCategoryId = null
        categoryChatIds = null
        return
    }
    // A repeat selection is skipped only when the stored set is complete; a partial set is fetched
    // again.
    if (selectedCategoryId == normalized && categoryChatIds?.complete == true) return
    val config = authConfig ?: return
    val epoch = sessionEpoch
    categoryFilterRequestId++
    val requestId = categoryFilterRequestId
    status = "Loading category..."
    scope.launch {
        try {
            // CategoryChatIds.of wraps the fetched chats into an id set together with a complete
            // flag.
            val all = CategoryChatIds.of(withContext(Dispatchers.IO) { selectedCategoryChats(config, normalized) })
            // The request id check keeps only the newest selection's response when the user
            // switches categories quickly.
            if (epoch != sessionEpoch || authConfig != config || requestId != categoryFilterRequestId) return@launch
            // selectedCategoryId is set only on success, so a failed fetch leaves the previous
            // filter active.
            selectedCategoryId = normalized
            categoryChatIds = all
            // For example, a partial set of 500 ids reports "Category loaded: 500+ chats (too many
            // to list in full)".
            status = if (all.complete) "Category loaded: ${all.ids.size} chats" else "Category loaded: ${all.ids.size}+ chats (too many to list in full)"
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (epoch != sessionEpoch || authConfig != config || requestId != categoryFilterRequestId) return@launch
            logCategoryFailure("filter", error); status = "Category filter failed"
        }
    }
}

// Fetches the categories the selected chat belongs to. A 422 marks the chat as not
// categorizable; other failures only set a status.
internal suspend fun DesktopChatState.loadChatCategories() {
    val config = authConfig
    val chat = selectedChat
    chatCategoryIds = emptySet() // reset immediately, never display the previous chat's categories
    // Chats that cannot be categorized skip the request and end up with the empty set.
    if (config == null || chat == null || !chat.canCategorize) { chatCategoriesLoading = false; return }
    val epoch = sessionEpoch
    chatCategoriesLoading = true
    try {
        val result = withContext(Dispatchers.IO) {
            chatCategoriesFetcher?.invoke(config, chat.chatId) ?: fetchChatCategories(config, chat.chatId)
        }
        // The selected chat is compared by id, so a response arriving after the user moved to
        // another chat is ignored.
        if (epoch != sessionEpoch || authConfig != config || selectedChat?.chatId != chat.chatId) return
        if (result.canCategorize) {
            chatCategoryIds = result.categoryIds
            // A chat that now accepts categories is removed from the unavailable set, which
            // re-enables toggling for it.
            chatCategoriesUnavailableChatIds = chatCategoriesUnavailableChatIds - chat.chatId
        } else {
            chatCategoryIds = emptySet(); chatCategoriesUnavailableChatIds = chatCategoriesUnavailableChatIds + chat.chatId
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        if (epoch != sessionEpoch || authConfig != config || selectedChat?.chatId != chat.chatId) return
        logCategoryFailure("load", error)
        // Only a non-revocation 422 marks the chat as unavailable; any other error just shows a
        // status and keeps the chat togglable.
        if (error is com.belneto.whatsappcompanion.AuthRevokedException || httpStatusOf(error) != 422) {
            status = "Couldn't load categories"
        } else {
            chatCategoriesUnavailableChatIds = chatCategoriesUnavailableChatIds + chat.chatId; chatCategoryIds = emptySet()
        }
    } finally {
        // The loading flag is cleared only by the load that still matches the current chat,
        // because a newer load owns it otherwise.
        if (epoch == sessionEpoch && authConfig == config && selectedChat?.chatId == chat.chatId) chatCategoriesLoading = false
    }
}

// Adds or removes a category on the selected chat, saves it, then refreshes the active filter.
internal fun DesktopChatState.toggleChatCategory(categoryId: String) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    // updatingChatCategories allows one save at a time, so two quick toggles cannot race each
    // other.
    if (!chat.canCategorize || updatingChatCategories || categoryId.isBlank()) return
    if (chatCategoriesUnavailableChatIds.contains(chat.chatId)) return
    // For example, with current ids {a, b}, toggling b sends {a} and toggling c sends {a, b, c}.
    val updated = if (chatCategoryIds.contains(categoryId)) chatCategoryIds - categoryId else chatCategoryIds + categoryId
    val epoch = sessionEpoch
    val filter = selectedCategoryId
    updatingChatCategories = true
    scope.launch {
        try {
            // The server's saved set replaces the local one, so chatCategoryIds shows what was
            // actually stored rather than the requested set.
            val saved = withContext(Dispatchers.IO) { savedChatCategoryIds(config, chat, updated) }
            if (epoch != sessionEpoch || authConfig != config || selectedChat?.chatId != chat.chatId) return@launch
            chatCategoryIds = saved
            status = "Categories updated"
            // The saved change can make the active category filter's chat set stale;
            // re-fetch it so the list matches the new categories.
            if (filter != null && selectedCategoryId == filter) {
                // This inner try lets a failed filter refresh be reported without marking the
                // category save as failed.
                try {
                    val refreshed = CategoryChatIds.of(withContext(Dispatchers.IO) { filteredCategoryChats(config, filter) })
                    if (epoch != sessionEpoch || authConfig != config || selectedCategoryId != filter) return@launch
                    categoryChatIds = refreshed
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (redirect: AuthRevokedException) {
                    // Revocation is rethrown to the outer handler so it signs out instead of
                    // appearing as a refresh failure.
                    throw redirect
                } catch (refreshError: Exception) {
                    if (epoch != sessionEpoch || authConfig != config) return@launch
                    logCategoryFailure("filter-refresh", refreshError); status = "Categories updated. Filter refresh failed"
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (redirect: AuthRevokedException) {
            // Sign-out happens only while the epoch is unchanged, so an old save cannot end a
            // newer session.
            if (epoch == sessionEpoch) signOut("Signed in elsewhere. Please sign in again.")
        } catch (error: Exception) {
            if (epoch != sessionEpoch || authConfig != config || selectedChat?.chatId != chat.chatId) return@launch
            logCategoryFailure("update", error)
            // As in loadChatCategories, a 422 disables further toggles for this chat.
            if (error !is com.belneto.whatsappcompanion.AuthRevokedException && httpStatusOf(error) == 422) {
                chatCategoriesUnavailableChatIds = chatCategoriesUnavailableChatIds + chat.chatId
            }
            status = "Category update failed"
        } finally {
            // Clearing the flag is not tied to the selected chat, so switching chats mid-save
            // still unblocks later toggles.
            if (epoch == sessionEpoch && authConfig == config) updatingChatCategories = false
        }
    }
}

// Periodic chat-list poll. Keeps the chat list and the active category filter fresh. Failures
// keep the current list; a revoked session signs out and stops polling.
internal suspend fun DesktopChatState.pollChatList() {
    // The config is captured once. If the account changes, results are no longer applied, but the
    // loop keeps running until it is cancelled or the session is revoked.
    val config = authConfig ?: return
    val myEpoch = sessionEpoch
    while (true) {
        // chatListPollDelay is awaited before each tick, so the first fetch happens only after the
        // first delay.
        chatListPollDelay(15_000L)
        if (loadingChats || loadingMoreChats) continue // a foreground load or a load-more is in flight; skip this tick
        try {
            val page = withContext(Dispatchers.IO) {
                // chatsPagesLoaded is passed instead of 1, so chats that loadMoreChats added are
                // kept across polls.
                inboxPagesFetcher?.invoke(config, chatsPagesLoaded, showTakeoverChats)
                    ?: fetchInboxPages(config, chatsPagesLoaded, includeTakeover = showTakeoverChats)
            }
            if (authConfig == config) {
                setChats(page)
                // The selected chat is swapped for its refreshed copy. If it has dropped out of
                // the page, the old object stays selected.
                selectedChat = selectedChat?.let { s -> page.items.firstOrNull { it.chatId == s.chatId } ?: s }
            }
            // Refresh the active category filter too, so the filtered set doesn't go stale.
            val activeCategory = selectedCategoryId
            if (activeCategory != null && authConfig == config) {
                try {
                    val filtered = CategoryChatIds.of(withContext(Dispatchers.IO) {
                        categoryChatsFetcher?.invoke(config, activeCategory) ?: fetchAllChats(config, activeCategory)
                    })
                    // The filter is applied only if the user has not switched category while the
                    // fetch was running.
                    if (authConfig == config && selectedCategoryId == activeCategory) categoryChatIds = filtered
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (redirect: AuthRevokedException) {
                    throw redirect
                } catch (filterError: Exception) {
                    if (authConfig == config && selectedCategoryId == activeCategory) {
                        logCategoryFailure("poll-filter-refresh", filterError)
                        status = "Category filter refresh failed"
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (revoked: AuthRevokedException) {
            // Session revoked: sign out and stop polling.
            if (myEpoch == sessionEpoch && authConfig == config) signOut("Signed in elsewhere. Please sign in again.")
            // Polling stops on revocation even when the session has already changed and no
            // sign-out is triggered.
            return
        } catch (error: Exception) { /* keep the current list, retry next tick */ }
    }
}

internal fun DesktopChatState.loadMoreChats() {
    val config = authConfig ?: return
    if (loadingMoreChats || !chatsMayHaveMore) return
    val epoch = sessionEpoch
    // max treats zero loaded pages as one, so the target is at least 2. For example, 0 gives 2 and
    // 3 gives 4.
    val target = kotlin.math.max(1, chatsPagesLoaded) + 1
    loadingMoreChats = true
    scope.launch {
        try {
            // The live takeover flag is read here, unlike the captured one in loadChats.
            val result = withContext(Dispatchers.IO) { inboxPagesFetcher?.invoke(config, target, showTakeoverChats) ?: loadMoreInboxPage(config, target, this@loadMoreChats) }
            if (epoch != sessionEpoch || authConfig != config) return@launch
            setChats(result)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (epoch == sessionEpoch && authConfig == config) status = "Load more failed: ${error.message ?: "Request failed"}"
        } finally {
            // The flag is cleared even if the account changed, so load-more is not left blocked
            // after a switch within one epoch.
            if (epoch == sessionEpoch) loadingMoreChats = false
        }
    }
}
