package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AiChannelInbox
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.AuthRevokedException
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.detectLiveChange
import com.belneto.whatsappcompanion.fetchLiveChatState
import com.belneto.whatsappcompanion.fetchMergedHistory
import com.belneto.whatsappcompanion.fetchMessages
import com.belneto.whatsappcompanion.markChatRead
import com.belneto.whatsappcompanion.mergeFetchedKeepingLocalEchoes
import com.belneto.whatsappcompanion.nextMissingFromFetch
import com.belneto.whatsappcompanion.retranslateMessage
import com.belneto.whatsappcompanion.survivingEchoes
import com.belneto.whatsappcompanion.usesMergedHistory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Chats that use the merged history read that timeline; the others read the per-chat messages.
private fun fetchConversationMessages(
  config: AuthConfig,
  chat: ChatSummary,
): List<ChatMessage> =
  if (usesMergedHistory(chat.channelType, chat.chatType)) {
    fetchMergedHistory(config, chat.chatId).items
  } else {
    fetchMessages(config, chat.chatId)
  }

internal fun DesktopChatState.retranslateMessage(messageId: String, nextModel: Boolean = true) {
  val config = authConfig ?: return
  val chat = selectedChat ?: return
  // Ignore a second request for a message that is already being retranslated.
  if (messageId in retranslatingMessageIds) return
  val epoch = sessionEpoch
  retranslatingMessageIds = retranslatingMessageIds + messageId
  scope.launch {
    try {
      val updated = withContext(Dispatchers.IO) { retranslateMessage(config, messageId, nextModel = nextModel) }
      // Drop the result if the session changed or another chat was opened while the request ran.
      if (epoch != sessionEpoch || selectedChat?.chatId != chat.chatId) return@launch
      // No updated translation was returned, so reload the conversation instead.
      if (updated == null) {
        loadMessages()
        return@launch
      }
      val selectedLanguage = selectedChat?.readingLanguage.orEmpty()
      var updatedAny = false
      messages = messages.map {
        if (it.messageId == messageId) {
          updatedAny = true
          it.copy(
            translation = updated.copy(
              targetLanguage = selectedLanguage.ifBlank { updated.targetLanguage },
            ),
          )
        } else {
          it
        }
      }
      // The message is gone from the list, for example after a reload, so reload instead of
      // reporting success.
      if (updatedAny) status = "Translation updated" else loadMessages()
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      if (
        epoch == sessionEpoch &&
          selectedChat?.chatId == chat.chatId
      ) {
        status = "Translation failed: ${error.message ?: "Request failed"}"
      }
    } finally {
      if (epoch == sessionEpoch) {
        retranslatingMessageIds = retranslatingMessageIds - messageId
      }
    }
  }
}

internal suspend fun DesktopChatState.loadMessages() {
  val config = authConfig
  val chat = selectedChat
  // Save the draft of the previously open chat and restore this chat's draft before loading.
  persistComposerDraft(chat?.chatId)
  val epoch = sessionEpoch
  // Each load takes a new generation, so an earlier load still in flight (say generation 5 once
  // this one holds 6) fails isCurrent and skips its state writes.
  val generation = messagesLoadGeneration.incrementAndGet()
  // Cleared first so markReadConditionsHold stays false until this load has succeeded for this
  // chat.
  loadSucceededChatId = null
  // Remember the previously loaded chat so reply candidates are reset only when the
  // conversation actually changes, not when the same chat is reloaded.
  val previousLoadedChatId = lastLoadedChatId
  lastLoadedChatId = chat?.chatId
  if (config == null || chat == null) {
    messages = emptyList()
    resetPinnedMessageState()
    resetReplyCandidates()
    return
  }

  fun isCurrent(): Boolean =
    generation == messagesLoadGeneration.get() && selectedChat?.chatId == chat.chatId
  restorePinnedBanner(chat.chatId)
  if (previousLoadedChatId != chat.chatId) resetReplyCandidates()
  val cache = conversationMessageCache[chat.chatId]
  // A cached page is shown at once without a spinner; the fetch below still refreshes it.
  if (cache != null) {
    messages = applyAssistantQaRecovery(chat, DesktopOutgoingSourceStore.apply(cache))
    loadingMessages = false
  } else {
    messages = emptyList()
    loadingMessages = true
  }
  try {
    // Fetch+cache run inside NonCancellable so a switched-away conversation still warms its
    // cache; only the state mutation below is generation-guarded.
    val messages = withContext(NonCancellable) {
      val fetched = withContext(Dispatchers.IO) {
        conversationMessagesFetcher?.invoke(config, chat) ?: fetchConversationMessages(config, chat)
      }
      DesktopOutgoingSourceStore.apply(fetched).also { applied ->
        // Cache the page only while the session is unchanged.
        if (epoch == sessionEpoch) conversationMessageCache[chat.chatId] = applied
      }
    }
    // Carry over any local echo the fresh page hasn't returned yet.
    if (isCurrent()) {
      // Compared against the list on screen, which may be the cached page, so echoes shown before
      // the fetch are kept.
      val survivingEchoes = survivingEchoes(this.messages, messages)
      this.messages = applyAssistantQaRecovery(chat, messages + survivingEchoes)
      loadSucceededChatId = chat.chatId
    }
  } catch (error: CancellationException) {
    throw error
  } catch (exception: Exception) {
    if (isCurrent()) status = "Messages error: ${exception.message ?: "Request failed"}"
  } finally {
    if (isCurrent()) loadingMessages = false
  }
  // Pinned state is loaded even after a failed fetch, as long as this load is still current.
  if (!isCurrent()) return
  loadPinnedMessageState()
}

/**
 * Adds the page before the oldest loaded message above it (the list scrolled to its top) and
 * returns that page with only the added messages; the oldest message's timestamp is the cursor.
 * Null when there is nothing to page from or another chat was opened meanwhile.
 */
internal suspend fun DesktopChatState.prependOlderPage(): ConversationPage? {
  val chat = selectedChat ?: return null
  val oldest = messages.firstOrNull { !it.messageId.startsWith("local-") } ?: return null
  val page = withContext(Dispatchers.IO) { loadOlderConversationPage(this@prependOlderPage, oldest.messageTimestamp) }
  if (selectedChat?.chatId != chat.chatId) return null
  val known = messages.mapTo(HashSet()) { it.messageId }
  val older = DesktopOutgoingSourceStore.apply(page.items.filterNot { it.messageId in known })
  messages = older + messages
  return page.copy(items = older)
}

internal fun DesktopChatState.persistComposerDraft(nextChatId: String?) {
  // Reloading the same chat keeps the current draft untouched; a null chat leaves an empty draft.
  if (nextChatId == lastDraftChatId) return
  lastDraftChatId?.let { draftsByChatId[it] = messageDraft }
  lastDraftChatId = nextChatId
  messageDraft = nextChatId?.let { draftsByChatId[it].orEmpty() }.orEmpty()
}

internal suspend fun DesktopChatState.pollConversation(isWindowActive: Boolean) {
  val epoch = sessionEpoch
  val config = authConfig ?: return
  val chat = selectedChat ?: return
  // The first read mark for this open waits until markReadConditionsHold is true.
  var pendingReadMark = true
  var needsReadMark = false
  var lastPeerReadAt: String? = null
  // Carried between polls for detectLiveChange / nextMissingFromFetch.
  var missingFromFetch: Set<String> = emptySet()

  try {
    while (true) {
      // Kept outside the inner try: a cancellation swallowed below resurfaces here on the next
      // pass and ends the loop without signing out.
      delay(3000)
      try {
        // Only poll while the window is active and no send or load is running.
        if (isWindowActive && !sendingMessage && !loadingMessages) {
          // Delta poll: only messages newer than the newest loaded server message
          // (local echoes are skipped).
          val since = messages
            .filterNot { it.messageId.startsWith("local-") }
            .maxByOrNull { it.messageTimestamp }?.messageTimestamp
          val result = withContext(Dispatchers.IO) {
            fetchLiveChatState(
              config = config,
              chatId = chat.chatId,
              after = since,
            )
          }
          val changed = detectLiveChange(
            newMessages = result.newMessages,
            current = messages,
            missingFromFetch = missingFromFetch,
          )
          val peerReadAt = result.peerReadAt
          // Only checked when messages did not change, because a full refetch already brings new
          // read state.
          val peerReadChanged = !changed && peerReadAt != null && peerReadAt != lastPeerReadAt
          // Only the still-open chat gets its messages replaced; otherwise just the cache.
          if (changed || peerReadChanged) {
            val fetched = withContext(Dispatchers.IO) {
              fetchConversationMessages(config, chat)
            }.let(DesktopOutgoingSourceStore::apply)
            // The chat may have been switched during the fetch; then only its cache is refreshed.
            if (selectedChat?.chatId == chat.chatId) {
              missingFromFetch = nextMissingFromFetch(
                current = missingFromFetch,
                fetchedIds = fetched.map { it.messageId }.toSet(),
                newMessages = result.newMessages,
              )
              val merged = applyAssistantQaRecovery(chat, mergeFetchedKeepingLocalEchoes(fetched, messages))
              conversationMessageCache[chat.chatId] = merged
              messages = merged
            } else {
              conversationMessageCache[chat.chatId] = fetched
            }
            // Pin state changed elsewhere: refresh the banner.
            if (
              result.newMessages.any {
                it.payloadJson?.get("system_event") in
                  setOf("message_pinned", "message_unpinned")
              }
            ) {
              loadPinnedMessageState()
            }
          }
          // Recorded on every poll, so an unchanged peerReadAt does not trigger another refetch.
          lastPeerReadAt = peerReadAt
          // Mark read once per open, and again whenever new incoming messages arrive,
          // but only while markReadConditionsHold.
          val canMark = markReadConditionsHold(chat)
          if (pendingReadMark && canMark) {
            pendingReadMark = false
            needsReadMark = true
          }
          // New incoming messages always need a read mark.
          if (result.newMessages.any { it.direction == "incoming" }) needsReadMark = true
          if (needsReadMark && canMark) {
            withContext(Dispatchers.IO) { markChatRead(config, chat.chatId) }
            needsReadMark = false
            // The local unread counts are cleared only after the server call has returned without
            // error.
            mapChats { if (it.chatId == chat.chatId) it.copy(unreadCount = 0) else it }
            selectedChat?.let { if (it.chatId == chat.chatId) selectedChat = it.copy(unreadCount = 0) }
          }
        }
      } catch (error: AuthRevokedException) {
        throw error
      } catch (_: Exception) {}
    }
  } catch (_: AuthRevokedException) {}
  // Sign out only if no new session or sign-in happened while polling, so a stale poll cannot end
  // a newer session.
  if (epoch == sessionEpoch && authConfig == config) signOut("Signed in elsewhere. Please sign in again.")
}

/** Whether the open chat may be marked read (see pollConversation). */
private fun DesktopChatState.markReadConditionsHold(chat: ChatSummary): Boolean =
  selectedChat?.chatId == chat.chatId &&
    loadSucceededChatId == chat.chatId &&
    messages.any { !it.messageId.startsWith("local-") } &&
    !AiChannelInbox.isFacadeChat(chat.chatId, chat.isAssistant, chat.externalChatId, aiChannelBotChatIds) &&
    accountSessions.firstOrNull { it.sessionId == chat.sessionId }?.let(::isAccountDisabled) != true
