/*
 * Loads the contact list, opens contact or self conversations, sets a contact remark, reports a
 * contact, and loads or annotates the contact profile, all as extensions on DesktopChatState. Each
 * network call runs on Dispatchers.IO. Afterwards it compares the captured sessionEpoch, and in
 * launched actions also authConfig, the selected chat or a profile request id, with the current
 * values, so that late results never overwrite a newer session or selection. The suspend functions
 * run in the caller's coroutine and report success as a Boolean. The other actions launch on scope
 * and use busy flags that are cleared in finally only while that context still matches.
 * CancellationException is rethrown before every generic catch, so cancellation is never shown as
 * an error.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AiRefusedException
import com.belneto.whatsappcompanion.fetchChat
import com.belneto.whatsappcompanion.fetchInboxPages
import com.belneto.whatsappcompanion.openFloreSelfChat
import com.belneto.whatsappcompanion.openSessionSelfChat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Contacts, report and per-contact profile actions of DesktopChatState.

internal suspend fun DesktopChatState.loadContacts(sessionChannels: Map<String, String>) {
    // Without an auth config the state returns to Idle rather than Error.
    val config = authConfig ?: run { contactsState = DesktopContactsState.Idle; return }
    val epoch = sessionEpoch
    // Flore contacts use the session id of the first chat that is Flore by channel type or by the
    // "flore:" id prefix; it is null when there is no such chat or its id is blank.
    val floreSessionId = chats
        .firstOrNull { chat -> chat.channelType.equals("flore", ignoreCase = true) || chat.sessionId.startsWith("flore:") }
        ?.sessionId
        ?.takeIf { it.isNotBlank() }
    contactsState = DesktopContactsState.Loading
    try {
        val perSession = withContext(Dispatchers.IO) {
            // Each source is wrapped in runCatching, so a failing source becomes null instead of
            // failing its sibling async requests; the Flore result is always the first list entry.
            val floreRequest = async { runCatching { loadFloreContacts(config, floreSessionId) }.getOrNull() }
            val sessionRequests = sessionChannels.map { (sessionId, channelType) ->
                async { runCatching { loadWhatsAppContacts(config, sessionId, channelType) }.getOrNull() }
            }
            // Example: one Flore list and two sessions where the second fails give [flore,
            // session1, null]; the null is dropped when the lists are merged.
            listOf(floreRequest.await()) + sessionRequests.awaitAll()
        }
        // Results that arrive after the session changed are dropped.
        if (epoch != sessionEpoch) return
        // An error is shown only when every source failed, which with empty sessionChannels means
        // just the Flore request; partial failures still show what loaded.
        if (perSession.all { it == null }) {
            contactsState = DesktopContactsState.Error("Could not load contacts")
            return
        }
        // Contacts from all sources are merged as is, duplicates included, and sorted by
        // lowercased display name.
        contactsState = DesktopContactsState.Success(
            perSession.filterNotNull().flatten().sortedBy { it.displayName.lowercase() },
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (epoch != sessionEpoch) return
        contactsState = DesktopContactsState.Error(error.message ?: "Could not load contacts")
    }
}

/**
 * Selects a chat already in the list, else refreshes the inbox and, if the chat is still missing,
 * fetches it alone; it returns true only when a chat ends up selected.
 */
internal suspend fun DesktopChatState.openContactChat(chatId: String?, displayName: String): Boolean {
    val targetChatId = chatId?.takeIf(String::isNotBlank) ?: run {
        status = "Contact conversation is not available yet."
        return false
    }
    val existing = chats.firstOrNull { it.chatId == targetChatId }
    if (existing != null) {
        selectedChat = existing
        selectCategory(null)
        status = "Opened $displayName"
        return true
    }
    val config = authConfig ?: run { status = "Sign in to open this conversation."; return false }
    val epoch = sessionEpoch
    loadingChats = true
    status = "Refreshing chats..."
    return try {
        // Refetches as many pages as are already loaded, given by chatsPagesLoaded.
        val page = withContext(Dispatchers.IO) { fetchInboxPages(config, chatsPagesLoaded) }
        // A session change during the fetch discards the page, and the finally guard then leaves
        // loadingChats for the new session.
        if (epoch != sessionEpoch) return false
        setChats(page)
        val summary = page.items.firstOrNull { it.chatId == targetChatId }
            ?: withContext(Dispatchers.IO) { fetchChat(config, targetChatId) }
        if (summary == null) {
            status = "Contact conversation is not available yet."
            false
        } else {
            // A chat fetched on its own is appended after setChats so the list contains the
            // selected chat.
            if (page.items.none { it.chatId == summary.chatId }) mutateChats { it + summary }
            selectedChat = summary
            selectCategory(null)
            status = "Opened $displayName"
            true
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (epoch == sessionEpoch) status = "Could not refresh chats: ${error.message ?: "Request failed"}"
        false
    } finally {
        if (epoch == sessionEpoch) loadingChats = false
    }
}

/**
 * The sessionId is needed only for non-Flore channel types; a missing or blank one throws, and the
 * catch below shows it as "Could not open: No session for self chat".
 */
internal suspend fun DesktopChatState.openSelfChat(channelType: String, sessionId: String?): Boolean {
    val config = authConfig ?: run { status = "Sign in to open this conversation."; return false }
    val epoch = sessionEpoch
    loadingChats = true
    status = "Opening..."
    return try {
        val summary = withContext(Dispatchers.IO) {
            if (channelType.equals("flore", ignoreCase = true)) openFloreSelfChat(config)
            else openSessionSelfChat(config, sessionId?.takeIf(String::isNotBlank) ?: error("No session for self chat"))
        }
        if (epoch != sessionEpoch) return false
        if (chats.none { it.chatId == summary.chatId }) mutateChats { it + summary }
        // The instance held in chats is preferred over the returned summary.
        selectedChat = chats.firstOrNull { it.chatId == summary.chatId } ?: summary
        selectCategory(null)
        status = "Opened"
        true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (epoch == sessionEpoch) {
            // A message containing whatsapp_self_chat_unavailable becomes a reconnect hint; any
            // other message is shown after "Could not open".
            status = (error.message ?: "")
                .takeIf { it.contains("whatsapp_self_chat_unavailable", ignoreCase = true) }
                ?.let { "This account is not connected. Reconnect it to use My Messages." }
                ?: "Could not open: ${error.message ?: "Request failed"}"
        }
        false
    } finally {
        if (epoch == sessionEpoch) loadingChats = false
    }
}

/**
 * Updates optimistically and only for dm chats; a repeat call is ignored while an update is
 * running.
 */
internal fun DesktopChatState.setContactRemark(remark: String?) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    if (updatingContactRemark) return
    if (!chat.chatType.equals("dm", ignoreCase = true)) {
        status = "Contact remarks are only available for direct messages"
        return
    }
    // A null or whitespace-only remark becomes null, which clears the remark and shows chat.title
    // instead.
    val normalizedRemark = remark?.trim()?.takeIf { it.isNotBlank() }
    val floreProvided = chat.channelType.equals("flore", ignoreCase = true)
    // Example: externalChatId "flore:user: 42 " gives peer id "42"; the prefix check ignores case,
    // and any other form gives null, which aborts for Flore chats.
    val florePeerUserId = if (floreProvided) {
        chat.externalChatId
            ?.takeIf { it.startsWith("flore:user:", ignoreCase = true) }
            ?.substring("flore:user:".length)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    } else {
        null
    }
    if (floreProvided && florePeerUserId == null) {
        status = "Could not resolve the Flore contact"
        return
    }
    val epoch = sessionEpoch
    val previousDisplayName = chat.displayName
    val targetChatId = chat.chatId
    // The new name is shown at once and rolled back if the update fails.
    replaceContactDisplayName(targetChatId, normalizedRemark ?: chat.title)
    // The busy flag is set after the optimistic rename and cleared in finally only if the session
    // and sign-in are unchanged.
    updatingContactRemark = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                applyContactRemark(floreProvided, config, florePeerUserId, normalizedRemark, chat)
            }
            // A sign-in change within the same epoch also drops the result, since authConfig is
            // compared too.
            if (sessionEpoch != epoch || authConfig != config) return@launch
            // A failed refresh does not undo the successful update.
            val refreshedPage = try {
                withContext(Dispatchers.IO) { fetchInboxPages(config, chatsPagesLoaded) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                null
            }
            if (sessionEpoch != epoch || authConfig != config) return@launch
            refreshedPage?.let { page ->
                setChats(page)
                if (selectedChat?.chatId == targetChatId) {
                    // The old selectedChat object is kept if the refreshed page does not contain
                    // the chat.
                    selectedChat = page.items.firstOrNull { it.chatId == targetChatId } ?: selectedChat
                }
            }
            if (selectedChat?.chatId == targetChatId) status = "Contact remark updated"
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (sessionEpoch == epoch && authConfig == config) {
                // The rollback restores the display name captured before the optimistic rename.
                replaceContactDisplayName(targetChatId, previousDisplayName)
                if (selectedChat?.chatId == targetChatId) {
                    status = "Contact remark update failed: ${error.message ?: "Request failed"}"
                }
            }
        } finally {
            if (sessionEpoch == epoch && authConfig == config) updatingContactRemark = false
        }
    }
}

/**
 * Ignores blank reasons and calls made while a report is running; a block is only applied locally
 * after the server call succeeds.
 */
internal fun DesktopChatState.reportContact(reason: String, alsoBlock: Boolean = false) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    // The dm-only check below uses this effective value, not the requested alsoBlock, so a report
    // whose effective block is false is allowed for any chat type.
    val effectiveAlsoBlock = reportEffectiveAlsoBlock(chat.channelType, alsoBlock)
    if (reportingContact || reason.isBlank()) return
    if (effectiveAlsoBlock && !chat.chatType.equals("dm", ignoreCase = true)) {
        status = "Only direct-message contacts can be blocked"
        return
    }
    val epoch = sessionEpoch
    reportingContact = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                // Four arguments select the other reportContact overload, not this two-parameter
                // extension.
                reportContact(config, chat, reason, effectiveAlsoBlock)
            }
            if (sessionEpoch == epoch && authConfig == config) {
                if (effectiveAlsoBlock) replaceChatBlocked(chat.chatId, true)
                if (selectedChat?.chatId == chat.chatId) {
                    status = "Reported"
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (sessionEpoch == epoch && authConfig == config && selectedChat?.chatId == chat.chatId) {
                status = "Report failed: ${error.message ?: "Request failed"}"
            }
        } finally {
            if (sessionEpoch == epoch && authConfig == config) reportingContact = false
        }
    }
}

internal fun DesktopChatState.clearContactProfile() {
    resetContactProfileState()
}

/**
 * AiRefusedException.displayText takes precedence, then the error message, then a fixed fallback.
 */
internal fun contactProfileErrorText(error: Throwable): String =
    (error as? AiRefusedException)?.displayText ?: (error.message ?: "Could not load contact profile")

internal fun DesktopChatState.loadContactProfile() {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    if (loadingContactProfile) return
    val epoch = sessionEpoch
    // Each load gets a new id, and its result, error and busy-flag reset apply only while
    // contactProfileRequestId still equals it.
    val requestId = contactProfileRequestId + 1
    contactProfileRequestId = requestId
    // The previous profile and error are cleared before the request, so nothing stale is shown
    // while it loads.
    contactProfile = null
    contactProfileError = null
    loadingContactProfile = true
    scope.launch {
        try {
            val profile = withContext(Dispatchers.IO) { loadContactProfileResult(config, chat) }
            if (sessionEpoch != epoch || requestId != contactProfileRequestId || authConfig != config) return@launch
            // A result for a chat that is no longer selected is discarded.
            if (selectedChat?.chatId != chat.chatId) return@launch
            contactProfile = profile
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (sessionEpoch == epoch &&
                requestId == contactProfileRequestId &&
                authConfig == config &&
                selectedChat?.chatId == chat.chatId
            ) {
                contactProfileError = contactProfileErrorText(error)
            }
        } finally {
            // The busy flag is cleared under the same conditions under which a result or error is
            // applied.
            if (sessionEpoch == epoch &&
                requestId == contactProfileRequestId &&
                authConfig == config &&
                selectedChat?.chatId == chat.chatId
            ) {
                loadingContactProfile = false
            }
        }
    }
}

/**
 * Sends a trimmed, non-blank note and then reloads the profile.
 */
internal fun DesktopChatState.submitContactNote(text: String) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    val note = text.trim()
    if (note.isBlank()) return
    val epoch = sessionEpoch
    // The current id is captured without incrementing it, so a profile load started meanwhile
    // turns a success into a silent return.
    val requestId = contactProfileRequestId
    scope.launch {
        try {
            withContext(Dispatchers.IO) { submitChatNote(config, chat, note) }
            if (sessionEpoch != epoch ||
                requestId != contactProfileRequestId ||
                authConfig != config ||
                selectedChat?.chatId != chat.chatId
            ) {
                return@launch
            }
            status = "Note added"
            // The reload returns immediately if a profile load is still running, because of the
            // loadingContactProfile guard.
            loadContactProfile()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (sessionEpoch == epoch &&
                requestId == contactProfileRequestId &&
                authConfig == config &&
                selectedChat?.chatId == chat.chatId
            ) {
                status = "Could not add note: ${error.message ?: "Request failed"}"
            }
        }
    }
}
