/*
 * Extension functions on DesktopChatState change settings of the selected chat using optimistic
 * updates. Each setter writes the new value into local state and raises its own busy flag. It then
 * calls the server inside scope on Dispatchers.IO. On success it writes back the server's value,
 * or the requested one if the server returns null; on failure it restores a captured previous
 * value and sets status. A reply is dropped if sessionEpoch has moved on since the call began, and
 * all but setChatLanguages also drop it when authConfig no longer equals the captured config, with
 * busy flags reset in finally only under those same checks.
 */
package com.belneto.whatsappcompanion.desktop

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatFlagsResult
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.fetchChatTone
import com.belneto.whatsappcompanion.updateChatFlags
import com.belneto.whatsappcompanion.updateChatPreferences
import com.belneto.whatsappcompanion.updateChatRememberEnabled
import com.belneto.whatsappcompanion.updateChatTone

/**
 * A null argument means "keep this setting": the optimistic copy takes the chat's current value
 * for it, and the arguments go to updateChatPreferences exactly as given.
 */
internal fun DesktopChatState.setChatLanguages(
    readingLanguage: String? = null,
    outgoingLanguage: String? = null,
    autoTranslateAudio: Boolean? = null,
    autoTranslateText: Boolean? = null,
) {
    // The call is dropped, not queued, when there is no config or selected chat, or while an
    // earlier language update is still running.
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    if (updatingChatPreferences) return
    // With all four arguments null nothing would change, so no request is sent.
    if (readingLanguage == null && outgoingLanguage == null && autoTranslateAudio == null && autoTranslateText == null) return
    // The epoch is captured now so the coroutine can detect a session change that happened while
    // the request was running.
    val epoch = sessionEpoch
    val optimistic = chat.copy(
        readingLanguage = readingLanguage ?: chat.readingLanguage,
        outgoingLanguage = outgoingLanguage ?: chat.outgoingLanguage,
        autoTranslateAudio = autoTranslateAudio ?: chat.autoTranslateAudio,
        autoTranslateText = autoTranslateText ?: chat.autoTranslateText,
    )
    // The chat list and selectedChat both get the same optimistic copy, so the list and the open
    // chat agree before the server answers.
    mapChats { if (it.chatId == chat.chatId) optimistic else it }
    selectedChat = optimistic
    updatingChatPreferences = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                updateChatPreferences(
                    config = config,
                    chatId = chat.chatId,
                    readingLanguage = readingLanguage,
                    outgoingLanguage = outgoingLanguage,
                    autoTranslateAudio = autoTranslateAudio,
                    autoTranslateText = autoTranslateText,
                )
            }
            // Results that arrive after a session change or for another chat are ignored.
            if (epoch == sessionEpoch && selectedChat?.chatId == chat.chatId) {
                status = "Language updated"
                // Reply candidates are reset only when the outgoing language differs from its
                // value before this call; resending the same language keeps them.
                if (outgoingLanguage != null && outgoingLanguage != chat.outgoingLanguage) resetReplyCandidates()
                // Messages are reloaded only after a confirmed update for the chat that is still
                // selected.
                loadMessages()
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that cancelling scope is not reported as a failed
            // request and does not trigger a rollback.
            throw cancelled
        } catch (error: Exception) {
            if (epoch != sessionEpoch) return@launch
            // Rollback restores only the four language fields from the snapshot, so other fields
            // changed on the same chat in the meantime are kept.
            mapChats {
                if (it.chatId == chat.chatId) it.copy(
                    readingLanguage = chat.readingLanguage,
                    outgoingLanguage = chat.outgoingLanguage,
                    autoTranslateAudio = chat.autoTranslateAudio,
                    autoTranslateText = chat.autoTranslateText,
                ) else it
            }
            // selectedChat is reverted only if this chat is still open; otherwise only the list
            // entry is restored.
            if (selectedChat?.chatId == chat.chatId) {
                selectedChat = selectedChat?.copy(
                    readingLanguage = chat.readingLanguage,
                    outgoingLanguage = chat.outgoingLanguage,
                    autoTranslateAudio = chat.autoTranslateAudio,
                    autoTranslateText = chat.autoTranslateText,
                )
            }
            status = "Language update failed: ${error.message ?: "Request failed"}"
        } finally {
            // After a session change this stale coroutine leaves the flag untouched.
            if (epoch == sessionEpoch) updatingChatPreferences = false
        }
    }
}

internal fun DesktopChatState.setChatRemember(enabled: Boolean) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    // A toggle to the value the chat already has is a no-op and sends no request.
    if (updatingRemember || chat.rememberEnabled == enabled) return
    val epoch = sessionEpoch
    // The old value is kept for rollback, because the optimistic write below replaces it in state.
    val previous = chat.rememberEnabled
    replaceChatRememberEnabled(chat.chatId, enabled)
    updatingRemember = true
    scope.launch {
        try {
            val remoteValue = withContext(Dispatchers.IO) { updateChatRememberEnabled(config, chat.chatId, enabled) }
            if (epoch == sessionEpoch && authConfig == config) {
                // A null from updateChatRememberEnabled falls back to the requested value.
                replaceChatRememberEnabled(chat.chatId, remoteValue ?: enabled)
                if (selectedChat?.chatId == chat.chatId) status = "Flore AI memory updated"
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // A failure that arrives after a logout or session change is ignored, with no rollback
            // and no status.
            if (epoch != sessionEpoch || authConfig != config) return@launch
            replaceChatRememberEnabled(chat.chatId, previous)
            if (selectedChat?.chatId == chat.chatId) status = "Memory update failed: ${error.message ?: "Request failed"}"
        } finally {
            // The busy flag is cleared under the same checks, so a stale request cannot clear a
            // flag in a newer session.
            if (epoch == sessionEpoch && authConfig == config) updatingRemember = false
        }
    }
}

/**
 * Follows the same pattern as setChatRemember, sending only notificationsMuted through
 * updateChatFlags.
 */
internal fun DesktopChatState.setChatMuted(muted: Boolean) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    if (updatingMuted || chat.notificationsMuted == muted) return
    val epoch = sessionEpoch
    val previous = chat.notificationsMuted
    replaceChatMuted(chat.chatId, muted)
    updatingMuted = true
    scope.launch {
        try {
            val flags = withContext(Dispatchers.IO) { updateChatFlags(config, chat.chatId, notificationsMuted = muted) }
            if (epoch == sessionEpoch && authConfig == config) {
                // Each field of ChatFlagsResult may be null; a null keeps the value that was
                // requested.
                replaceChatMuted(chat.chatId, flags.notificationsMuted ?: muted)
                if (selectedChat?.chatId == chat.chatId) status = "Notification setting updated"
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (epoch != sessionEpoch || authConfig != config) return@launch
            replaceChatMuted(chat.chatId, previous)
            if (selectedChat?.chatId == chat.chatId) status = "Notification update failed: ${error.message ?: "Request failed"}"
        } finally {
            if (epoch == sessionEpoch && authConfig == config) updatingMuted = false
        }
    }
}

/**
 * Follows the same pattern, sending only isPinned.
 */
internal fun DesktopChatState.setChatPinned(pinned: Boolean) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    if (updatingPinned || chat.isPinned == pinned) return
    val epoch = sessionEpoch
    val previous = chat.isPinned
    replaceChatPinned(chat.chatId, pinned)
    updatingPinned = true
    scope.launch {
        try {
            val flags = withContext(Dispatchers.IO) { updateChatFlags(config, chat.chatId, isPinned = pinned) }
            if (epoch == sessionEpoch && authConfig == config) {
                // The server's isPinned wins when present, so the list shows what the server
                // stored.
                replaceChatPinned(chat.chatId, flags.isPinned ?: pinned)
                if (selectedChat?.chatId == chat.chatId) status = "Pin setting updated"
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (epoch != sessionEpoch || authConfig != config) return@launch
            replaceChatPinned(chat.chatId, previous)
            if (selectedChat?.chatId == chat.chatId) status = "Pin update failed: ${error.message ?: "Request failed"}"
        } finally {
            if (epoch == sessionEpoch && authConfig == config) updatingPinned = false
        }
    }
}

internal fun DesktopChatState.setChatBlocked(blocked: Boolean) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    // Only chats whose chatType is "dm", compared case-insensitively, can be blocked; other chats
    // get a status message and state does not change.
    if (!chat.chatType.equals("dm", ignoreCase = true)) {
        status = "Only direct-message contacts can be blocked"
        return
    }
    // Blocking is also refused while a delete is running, because deleteChat writes the same
    // blocked flag.
    if (updatingBlocked || deletingChat || chat.isBlocked == blocked) return
    val epoch = sessionEpoch
    val previous = chat.isBlocked
    // Muted is captured as well, because a successful block reply may also change muting.
    val previousMuted = chat.notificationsMuted
    replaceChatBlocked(chat.chatId, blocked)
    updatingBlocked = true
    scope.launch {
        try {
            val flags = withContext(Dispatchers.IO) { updateChatFlags(config, chat.chatId, isBlocked = blocked) }
            if (epoch == sessionEpoch && authConfig == config) {
                replaceChatBlocked(chat.chatId, flags.isBlocked ?: blocked)
                // Muting is applied only when the server reports it alongside the block.
                flags.notificationsMuted?.let { replaceChatMuted(chat.chatId, it) }
                // The status text depends on the requested value, not on the value the server
                // returned.
                if (selectedChat?.chatId == chat.chatId) status = if (blocked) "已屏蔽" else "Unblocked"
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (epoch != sessionEpoch || authConfig != config) return@launch
            replaceChatBlocked(chat.chatId, previous)
            // Muted is restored alongside blocked, so both fields return to their values before
            // the call.
            replaceChatMuted(chat.chatId, previousMuted)
            if (selectedChat?.chatId == chat.chatId) status = "Block update failed: ${error.message ?: "Request failed"}"
        } finally {
            if (epoch == sessionEpoch && authConfig == config) updatingBlocked = false
        }
    }
}

internal fun DesktopChatState.deleteChat(alsoBlock: Boolean) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    // alsoBlock follows the same direct-message rule as setChatBlocked.
    if (alsoBlock && !chat.chatType.equals("dm", ignoreCase = true)) {
        status = "Only direct-message contacts can be blocked"
        return
    }
    // Deleting and blocking exclude each other in both directions, since both change isBlocked.
    if (deletingChat || updatingBlocked) return

    val epoch = sessionEpoch
    val previousHidden = chat.isHidden
    val previousBlocked = chat.isBlocked
    val previousMuted = chat.notificationsMuted
    // Flags are only ever turned on here: with alsoBlock false and previousBlocked true, blocked
    // stays true; with alsoBlock true, blocked and muted both become true.
    val nextBlocked = alsoBlock || previousBlocked
    val nextMuted = alsoBlock || previousMuted
    // The chat is hidden locally at once, but it is removed from the list only after the server
    // confirms.
    replaceChatDeleteFlags(chat.chatId, hidden = true, blocked = nextBlocked, muted = nextMuted)
    deletingChat = true
    scope.launch {
        try {
            // The chat is hidden on the server; alsoBlock blocks and mutes it in the same request.
            val flags = withContext(Dispatchers.IO) {
                // Null arguments are passed when alsoBlock is false, so the request leaves
                // blocking and muting as they are.
                updateChatFlags(
                    config,
                    chat.chatId,
                    notificationsMuted = if (alsoBlock) true else null,
                    isBlocked = if (alsoBlock) true else null,
                    isHidden = true,
                )
            }
            if (epoch == sessionEpoch && authConfig == config) {
                // An explicit isHidden of false throws here, and the catch below turns it into a
                // rollback; a null isHidden counts as success.
                check(flags.isHidden != false) { "Server did not hide the chat" }
                removeChats { it.chatId == chat.chatId }
                if (selectedChat?.chatId == chat.chatId) {
                    // chatContentGeneration is bumped whenever the shown messages are discarded,
                    // as clearChatMessages also does.
                    chatContentGeneration += 1
                    selectedChat = null
                    messages = emptyList()
                }
                // "Deleted" is shown even if the user has since switched to another chat.
                status = "Deleted"
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (epoch != sessionEpoch || authConfig != config) return@launch
            // Rollback restores all three flags from before the call, undoing the optimistic hide.
            replaceChatDeleteFlags(
                chat.chatId,
                hidden = previousHidden,
                blocked = previousBlocked,
                muted = previousMuted,
            )
            if (selectedChat?.chatId == chat.chatId) status = "Delete failed: ${error.message ?: "Request failed"}"
        } finally {
            if (epoch == sessionEpoch && authConfig == config) deletingChat = false
        }
    }
}

/**
 * Follows the setter pattern; the request goes through updateChatShareReadTypingFlags below.
 */
internal fun DesktopChatState.setChatShareReadTyping(enabled: Boolean) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    if (updatingShareReadTyping || chat.shareReadTypingStatus == enabled) return
    val epoch = sessionEpoch
    val previous = chat.shareReadTypingStatus
    replaceChatShareReadTyping(chat.chatId, enabled)
    updatingShareReadTyping = true
    scope.launch {
        try {
            val flags = withContext(Dispatchers.IO) { updateChatShareReadTypingFlags(config, chat, enabled) }
            if (epoch == sessionEpoch && authConfig == config) {
                // A null shareReadTypingStatus in the reply keeps the requested value.
                replaceChatShareReadTyping(chat.chatId, flags.shareReadTypingStatus ?: enabled)
                if (selectedChat?.chatId == chat.chatId) status = "Presence sharing updated"
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (epoch != sessionEpoch || authConfig != config) return@launch
            replaceChatShareReadTyping(chat.chatId, previous)
            if (selectedChat?.chatId == chat.chatId) status = "Presence update failed: ${error.message ?: "Request failed"}"
        } finally {
            if (epoch == sessionEpoch && authConfig == config) updatingShareReadTyping = false
        }
    }
}

/**
 * Follows the setter pattern, sending only disappearingMessagesEnabled.
 */
internal fun DesktopChatState.setChatDisappearingMessages(enabled: Boolean) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    if (updatingDisappearingMessages || chat.disappearingMessagesEnabled == enabled) return
    val epoch = sessionEpoch
    val previous = chat.disappearingMessagesEnabled
    replaceChatDisappearingMessages(chat.chatId, enabled)
    updatingDisappearingMessages = true
    scope.launch {
        try {
            val flags = withContext(Dispatchers.IO) { updateChatFlags(config, chat.chatId, disappearingMessagesEnabled = enabled) }
            if (epoch == sessionEpoch && authConfig == config) {
                // A null disappearingMessagesEnabled in the reply keeps the requested value.
                replaceChatDisappearingMessages(chat.chatId, flags.disappearingMessagesEnabled ?: enabled)
                if (selectedChat?.chatId == chat.chatId) status = "Disappearing messages updated"
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (epoch != sessionEpoch || authConfig != config) return@launch
            replaceChatDisappearingMessages(chat.chatId, previous)
            if (selectedChat?.chatId == chat.chatId) status = "Disappearing messages update failed: ${error.message ?: "Request failed"}"
        } finally {
            if (epoch == sessionEpoch && authConfig == config) updatingDisappearingMessages = false
        }
    }
}

/**
 * Nothing changes locally up front: messages are emptied only after the server confirms, so there
 * is nothing to roll back.
 */
internal fun DesktopChatState.clearChatMessages() {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    // A second clear is ignored while one is running.
    if (clearingChat) return
    val epoch = sessionEpoch
    clearingChat = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) { updateChatFlags(config, chat.chatId, clearMessages = true) }
            // Messages are emptied only if this chat is still open, since messages holds the open
            // chat's content.
            if (epoch == sessionEpoch && authConfig == config && selectedChat?.chatId == chat.chatId) {
                chatContentGeneration += 1
                messages = emptyList()
                status = "Chat cleared"
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // A failure is reported only for the chat that is still open.
            if (epoch == sessionEpoch && authConfig == config && selectedChat?.chatId == chat.chatId) {
                status = "Clear failed: ${error.message ?: "Request failed"}"
            }
        } finally {
            if (epoch == sessionEpoch && authConfig == config) clearingChat = false
        }
    }
}

internal fun DesktopChatState.setContactGender(gender: String) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    // A null contactGender counts as "unspecified", so passing "unspecified" for such a chat is a
    // no-op, and a failed change restores "unspecified" rather than null.
    val previous = chat.contactGender ?: "unspecified"
    if (updatingGender || previous == gender) return
    val epoch = sessionEpoch
    replaceChatGender(chat.chatId, gender)
    updatingGender = true
    scope.launch {
        try {
            val flags = withContext(Dispatchers.IO) { updateContactGenderFlags(config, chat, gender) }
            if (epoch == sessionEpoch && authConfig == config) {
                // A null contactGender in the reply keeps the requested gender.
                replaceChatGender(chat.chatId, flags.contactGender ?: gender)
                if (selectedChat?.chatId == chat.chatId) status = "Gender updated"
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (epoch != sessionEpoch || authConfig != config) return@launch
            replaceChatGender(chat.chatId, previous)
            if (selectedChat?.chatId == chat.chatId) status = "Gender update failed: ${error.message ?: "Request failed"}"
        } finally {
            if (epoch == sessionEpoch && authConfig == config) updatingGender = false
        }
    }
}

/**
 * Each call bumps chatToneRequestId. For example, with loads numbered 3 and then 4, reply 3 finds
 * the id at 4 and is dropped.
 */
internal fun DesktopChatState.loadChatTone() {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    val epoch = sessionEpoch
    val requestId = ++chatToneRequestId
    // chatToneChatId records which chat the pending tone belongs to.
    chatToneChatId = chat.chatId
    // The tone is cleared first so the previous chat's tone is never shown; a failed fetch leaves
    // it null.
    chatTone = null
    scope.launch {
        try {
            val tone = withContext(Dispatchers.IO) { fetchChatTone(config, chat.chatId) }
            // Only the newest request for the still-selected chat may set the tone.
            if (epoch != sessionEpoch || authConfig != config || requestId != chatToneRequestId || selectedChat?.chatId != chat.chatId) {
                return@launch
            }
            // A blank tone from the server is stored as null.
            chatTone = tone.takeIf { it.isNotBlank() }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
        }
    }
}

internal fun DesktopChatState.setChatTone(tone: String) {
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    // The comparison is with the currently loaded chatTone, which may still be null while
    // loadChatTone is running.
    if (updatingTone || chatTone == tone) return
    val epoch = sessionEpoch
    // previous may be null, and rollback then puts null back.
    val previous = chatTone
    // Only chatTone changes optimistically; the chat list holds no tone.
    chatTone = tone
    updatingTone = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) { applyChatTone(config, chat, tone) }
            // A success only sets status; chatTone already holds the new value.
            if (epoch == sessionEpoch && authConfig == config && selectedChat?.chatId == chat.chatId) {
                status = "Tone updated"
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (epoch != sessionEpoch || authConfig != config) return@launch
            // The tone is restored only if this chat is still selected, because chatTone holds a
            // single value for the open chat.
            if (selectedChat?.chatId == chat.chatId) {
                chatTone = previous
                status = "Tone update failed: ${error.message ?: "Request failed"}"
            }
        } finally {
            // updatingTone is cleared under the same session and config checks as the other busy
            // flags.
            if (epoch == sessionEpoch && authConfig == config) updatingTone = false
        }
    }
}

/**
 * Passes only shareReadTypingStatus; other updateChatFlags parameters keep their defaults.
 */
internal suspend fun updateChatShareReadTypingFlags(
    config: AuthConfig,
    chat: ChatSummary,
    enabled: Boolean,
): ChatFlagsResult = updateChatFlags(
    config = config,
    chatId = chat.chatId,
    shareReadTypingStatus = enabled,
)

/**
 * Returns nothing, and any error from updateChatTone propagates to the catch in setChatTone.
 */
internal suspend fun applyChatTone(
    config: AuthConfig,
    chat: ChatSummary,
    tone: String,
) {
    updateChatTone(
        config = config,
        chatId = chat.chatId,
        tone = tone,
    )
}

/**
 * Like updateChatShareReadTypingFlags, sends only contactGender and takes the chat id from the
 * summary.
 */
internal suspend fun updateContactGenderFlags(
    config: AuthConfig,
    chat: ChatSummary,
    gender: String,
): ChatFlagsResult = updateChatFlags(
    config = config,
    chatId = chat.chatId,
    contactGender = gender,
)
