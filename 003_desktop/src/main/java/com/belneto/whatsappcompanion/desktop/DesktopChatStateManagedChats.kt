/*
 * Loads the chats the user has hidden or blocked into the management view, and changes their hide
 * and block flags on the server. Each action updates the shared DesktopChatState right away and
 * rolls back if the request fails. Before launching on scope, each one captures sessionEpoch and
 * authConfig, runs the network call on Dispatchers.IO, and drops results, errors and flag resets
 * if either value changed meanwhile. updatingManagedChatIds marks chats with a request in flight,
 * so a repeated action is ignored until the finally block clears it. After a successful change,
 * the inbox pages already loaded are fetched again so the visible list reflects the new flags.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.fetchAllChats
import com.belneto.whatsappcompanion.fetchInboxPages
import com.belneto.whatsappcompanion.updateChatFlags
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Does nothing without credentials or while a load is running, because loadingManagedChats guards
 * against overlapping loads.
 */
internal fun DesktopChatState.loadManagedChats() {
  val config = authConfig ?: return
  if (loadingManagedChats) return
  val epoch = sessionEpoch
  loadingManagedChats = true
  managedChatsError = null
  scope.launch {
    try {
      val loaded = withContext(Dispatchers.IO) {
        loadManagedChatList(config)
      }
      // Ignore results that arrive after the session or account changed.
      if (epoch != sessionEpoch || authConfig != config) return@launch
      managedChats = loaded
    } catch (e: CancellationException) {
      // Cancellation is rethrown so the coroutine stops instead of being reported as a failed
      // load.
      throw e
    } catch (e: Exception) {
      if (epoch != sessionEpoch || authConfig != config) return@launch
      managedChatsError = userFacingDialogError(e, "Something went wrong. Please try again.")
      status = "Chat management load failed"
    } finally {
      // The loading flag is cleared only when the session and account are unchanged; otherwise it
      // is left as it stands.
      if (epoch == sessionEpoch && authConfig == config) {
        loadingManagedChats = false
      }
    }
  }
}

/**
 * Acts only on a chat currently marked blocked; a null flag from the server is treated as
 * unblocked.
 */
internal fun DesktopChatState.unblockChat(chatId: String) {
  updateManagedChatFlag(
    chatId = chatId,
    matches = { it.isBlocked },
    optimistic = { it.copy(isBlocked = false) },
    request = { config -> updateChatFlags(config, chatId, isBlocked = false).isBlocked },
    resolved = { chat, value -> chat.copy(isBlocked = value ?: false) },
    successStatus = "Contact unblocked",
    failurePrefix = "Unblock failed",
  )
}

internal fun DesktopChatState.unhideChat(chatId: String) {
  updateManagedChatFlag(
    chatId = chatId,
    matches = { it.isHidden },
    optimistic = { it.copy(isHidden = false) },
    request = { config -> updateChatFlags(config, chatId, isHidden = false).isHidden },
    resolved = { chat, value -> chat.copy(isHidden = value ?: false) },
    successStatus = "Chat unhidden",
    failurePrefix = "Unhide failed",
  )
}

/**
 * Works on the visible chats list, not managedChats. It keeps the chat's index, the selection and
 * the messages so a failed request can put them back.
 */
internal fun DesktopChatState.hideChat(chatId: String) {
  val config = authConfig ?: return
  val previousChatIndex = chats.indexOfFirst { it.chatId == chatId }
  if (previousChatIndex < 0 || chatId in updatingManagedChatIds) return
  val previousChat = chats[previousChatIndex]
  val previousSelectedChat = selectedChat
  val previousMessages = messages
  val epoch = sessionEpoch
  // Remove the chat optimistically; it is restored if the request fails.
  removeChats { it.chatId == chatId }
  // If the chat being hidden is open, the conversation pane is cleared along with it.
  if (selectedChat?.chatId == chatId) {
    selectedChat = null
    messages = emptyList()
  }
  updatingManagedChatIds = updatingManagedChatIds + chatId
  scope.launch {
    try {
      val hidden = withContext(Dispatchers.IO) {
        updateChatFlags(config, chatId, isHidden = true)
      }
      if (epoch != sessionEpoch || authConfig != config) return@launch
      // A null isHidden counts as success; only an explicit false raises and triggers the rollback
      // below.
      if (hidden.isHidden == false) error("Server did not hide the chat")
      // Removed again so the chat stays out even if it came back into the list while the request
      // ran.
      removeChats { it.chatId == chatId }
      status = "已隐藏"
      refreshVisibleChatsAfterManagedUpdate(config, epoch)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      if (epoch != sessionEpoch || authConfig != config) return@launch
      // Put the chat back at its former position.
      mutateChats { current ->
        current.filterNot { it.chatId == chatId }.toMutableList().apply {
          // minOf keeps the index in range: a chat formerly at index 7 in a list now holding 4
          // items goes in at 4, the end.
          add(minOf(previousChatIndex, size), previousChat)
        }
      }
      // The selection comes back only if the user has not picked another chat meanwhile.
      if (previousSelectedChat?.chatId == chatId && selectedChat == null) {
        selectedChat = previousSelectedChat
        messages = previousMessages
      }
      status = "Hide failed: ${e.message ?: "Request failed"}"
    } finally {
      if (epoch == sessionEpoch && authConfig == config) {
        updatingManagedChatIds = updatingManagedChatIds - chatId
      }
    }
  }
}

/**
 * Shared flow for clearing one flag on a managed chat. matches gates the action, optimistic is
 * applied at once, request runs on IO, and resolved merges the server's answer. The previous
 * snapshot is restored on failure.
 */
private fun DesktopChatState.updateManagedChatFlag(
  chatId: String,
  matches: (ChatSummary) -> Boolean,
  optimistic: (ChatSummary) -> ChatSummary,
  request: (AuthConfig) -> Boolean?,
  resolved: (ChatSummary, Boolean?) -> ChatSummary,
  successStatus: String,
  failurePrefix: String,
) {
  val config = authConfig ?: return
  val previous = managedChats.firstOrNull { it.chatId == chatId } ?: return
  if (!matches(previous) || chatId in updatingManagedChatIds) return
  val epoch = sessionEpoch
  managedChats = managedChats.map { if (it.chatId == chatId) optimistic(it) else it }
  updatingManagedChatIds = updatingManagedChatIds + chatId
  scope.launch {
    try {
      val value = withContext(Dispatchers.IO) {
        request(config)
      }
      if (epoch != sessionEpoch || authConfig != config) return@launch
      managedChats = managedChats.map { chat ->
        if (chat.chatId == chatId) resolved(chat, value) else chat
      }
      status = successStatus
      refreshVisibleChatsAfterManagedUpdate(config, epoch)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      if (epoch != sessionEpoch || authConfig != config) return@launch
      // Restores the chat exactly as it was before the optimistic change.
      managedChats = managedChats.map { if (it.chatId == chatId) previous else it }
      status = "$failurePrefix: ${e.message ?: "Request failed"}"
    } finally {
      if (epoch == sessionEpoch && authConfig == config) {
        updatingManagedChatIds = updatingManagedChatIds - chatId
      }
    }
  }
}

/**
 * A failure here does not undo the flag already saved; it is only reported in status.
 */
private suspend fun DesktopChatState.refreshVisibleChatsAfterManagedUpdate(
  config: AuthConfig,
  epoch: Int,
) {
  try {
    val pages = withContext(Dispatchers.IO) {
      // Refetch as many pages as are already loaded, with the takeover filter in force, so the
      // list does not shrink.
      fetchInboxPages(config, chatsPagesLoaded, includeTakeover = showTakeoverChats)
    }
    if (epoch != sessionEpoch || authConfig != config) return
    // Read after the fetch, so a chat the user picked meanwhile is the one looked up in the pages.
    val selectedId = selectedChat?.chatId
    setChats(pages)
    // If the selected chat is absent from the fetched pages, for example because it was just
    // hidden, the selection becomes null.
    selectedChat = selectedId?.let { id -> pages.items.firstOrNull { it.chatId == id } }
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    if (epoch != sessionEpoch || authConfig != config) return
    status = "Setting saved; chat refresh failed: ${e.message ?: "Request failed"}"
  }
}

/**
 * The chats the user has hidden or blocked, for the chat-management view. Hidden chats are only
 * listed when asked for, so the whole list is walked with them included and then narrowed.
 */
private fun loadManagedChatList(config: AuthConfig): List<ChatSummary> =
  fetchAllChats(config, includeHidden = true).items.filter { it.isHidden || it.isBlocked }
