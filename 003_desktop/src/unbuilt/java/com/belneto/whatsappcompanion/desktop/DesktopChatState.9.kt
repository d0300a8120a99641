/*
 * Holds the desktop client's mutable chat and sign-in state and the operations that change it
 * together. The per-chat flag setters rewrite the matching entry in the chat list and, when that
 * chat is selected, the separate selected copy too. The Telegram import, FCA import and
 * contact-profile flows each pair a group of fields with a request counter that their reset bumps.
 * signOut tears everything down in one pass: it bumps the epoch and generation counters, stops
 * recording, browser login and send mailboxes, then clears caches, drafts and the sub-states
 * before writing the status text.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatSummary
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class DesktopChatState {
  internal var googleBrowserSession: GoogleAuthBrowserSession? = null
  internal var loginRetry: (() -> Unit)? = null
  /**
   * Bumped in signOut just before qrLogin is cleared, so a value captured earlier no longer equals
   * the current one.
   */
  internal var qrLoginEpoch = 0
  /**
   * Incremented by resetTelegramImportState, so a value captured before a reset, say 4, differs
   * from the current 5 afterwards.
   */
  internal var telegramImportRequestId = 0
  internal var fcaImportFiles: List<File> = emptyList()
  internal var fcaImportRequestId = 0
  internal var contactProfileRequestId = 0
  /**
   * Unsent composer text keyed by chat id; signOut clears it together with lastDraftChatId.
   */
  private val draftsByChatId = mutableMapOf<String, String>()
  private var lastDraftChatId: String? = null
  private val conversationMessageCache = ConversationMessageCache()
  /**
   * Incremented on sign-out, so a generation captured as 3 beforehand no longer equals the current
   * 4.
   */
  private val messagesLoadGeneration = AtomicInteger(0)
  /**
   * Concurrent map of per-chat send mailboxes; signOut closes each mailbox before clearing the
   * map.
   */
  private val textSendMailboxByChat = ConcurrentHashMap<String, DesktopTextSendMailbox>()
  private val pinnedStateByChatId = mutableMapOf<String, PinnedBannerSnapshot>()
  private var voiceRecordingChatId: String? = null

  /**
   * Returns the Telegram import wizard to its first step with no directory, chat, target session,
   * errors or result, and bumps the request counter first.
   */
  internal fun resetTelegramImportState() {
    telegramImportRequestId += 1
    telegramImportWizardOpen = false
    telegramImportStep = TelegramImportWizardStep.PickDirectory
    telegramImportDir = null
    telegramImportParsing = false
    telegramImportParseError = null
    telegramImportChat = null
    telegramImportSelfFromId = null
    telegramImportTargetSessionId = null
    telegramImportUploading = false
    telegramImportError = null
    telegramImportQuotaError = null
    telegramImportResult = null
  }

  /**
   * Same pattern as the Telegram reset: a new request id, then the wizard goes back to file
   * picking with empty file and name lists.
   */
  internal fun resetFcaImportState() {
    fcaImportRequestId += 1
    fcaImportWizardOpen = false
    fcaImportStep = FcaImportWizardStep.PickFiles
    fcaImportFiles = emptyList()
    fcaImportFileNames = emptyList()
    fcaImportOpening = false
    fcaImportError = null
    fcaImportResult = null
  }

  internal fun resetContactProfileState() {
    contactProfileRequestId += 1
    contactProfile = null
    loadingContactProfile = false
    contactProfileError = null
  }

  /**
   * Drops generated candidates and the chosen draft, stops the generating flag and also hides the
   * composer's empty hint.
   */
  internal fun resetReplyCandidates() {
    replyCandidates = null
    selectedCandidateDraft = null
    candidateIntentText = null
    generatingReplies = false
    composerEmptyHintVisible = false
  }

  /**
   * The selected chat is held apart from the list, so it is patched separately; updating only the
   * list would leave an open chat showing the old rememberEnabled value.
   */
  internal fun replaceChatRememberEnabled(chatId: String, enabled: Boolean) {
    mapChats { chat ->
      if (chat.chatId == chatId) chat.copy(rememberEnabled = enabled) else chat
    }
    if (selectedChat?.chatId == chatId) {
      selectedChat = selectedChat?.copy(rememberEnabled = enabled)
    }
  }

  internal fun replaceChatMuted(chatId: String, muted: Boolean) {
    mapChats { chat ->
      if (chat.chatId == chatId) chat.copy(autoTranslateMuted = muted) else chat
    }
    if (selectedChat?.chatId == chatId) {
      selectedChat = selectedChat?.copy(autoTranslateMuted = muted)
    }
  }

  internal fun replaceChatPinned(chatId: String, pinned: Boolean) {
    mapChats { chat ->
      if (chat.chatId == chatId) chat.copy(pinned = pinned) else chat
    }
    if (selectedChat?.chatId == chatId) {
      selectedChat = selectedChat?.copy(pinned = pinned)
    }
  }

  internal fun replaceChatBlocked(chatId: String, blocked: Boolean) {
    mapChats { chat ->
      if (chat.chatId == chatId) chat.copy(blocked = blocked) else chat
    }
    if (selectedChat?.chatId == chatId) {
      selectedChat = selectedChat?.copy(blocked = blocked)
    }
  }

  /**
   * Writes hidden, blocked and muted in one copy per chat instead of three separate list passes.
   */
  internal fun replaceChatDeleteFlags(chatId: String, hidden: Boolean, blocked: Boolean, muted: Boolean) {
    mapChats { chat ->
      if (chat.chatId == chatId) chat.copy(hidden = hidden, blocked = blocked, autoTranslateMuted = muted) else chat
    }
    if (selectedChat?.chatId == chatId) {
      selectedChat = selectedChat?.copy(hidden = hidden, blocked = blocked, autoTranslateMuted = muted)
    }
  }

  internal fun replaceChatShareReadTyping(chatId: String, enabled: Boolean) {
    mapChats { chat ->
      if (chat.chatId == chatId) chat.copy(shareReadTypingStatus = enabled) else chat
    }
    if (selectedChat?.chatId == chatId) {
      selectedChat = selectedChat?.copy(shareReadTypingStatus = enabled)
    }
  }

  internal fun replaceChatDisappearingMessages(chatId: String, enabled: Boolean) {
    mapChats { chat ->
      if (chat.chatId == chatId) chat.copy(disappearingMessagesEnabled = enabled) else chat
    }
    if (selectedChat?.chatId == chatId) {
      selectedChat = selectedChat?.copy(disappearingMessagesEnabled = enabled)
    }
  }

  internal fun replaceChatGender(chatId: String, gender: String?) {
    mapChats { chat ->
      if (chat.chatId == chatId) chat.copy(gender = gender) else chat
    }
    if (selectedChat?.chatId == chatId) {
      selectedChat = selectedChat?.copy(gender = gender)
    }
  }

  internal fun replaceContactDisplayName(chatId: String, displayName: String?) {
    mapChats { chat ->
      if (chat.chatId == chatId) chat.copy(displayName = displayName) else chat
    }
    if (selectedChat?.chatId == chatId) {
      selectedChat = selectedChat?.copy(displayName = displayName)
    }
  }

  /**
   * The status text defaults to "Signed out." and is written last, after all state has been
   * cleared.
   */
  fun signOut(statusText: String = "Signed out.") {
    // Bumped before anything else is torn down, so a session epoch captured earlier already
    // differs from the current one.
    sessionEpoch += 1
    DesktopAudioRecorder.cancel()
    DesktopSessionStore.clear()
    loadingChats = false
    loadingMessages = false
    updatingChatPreferences = false
    retranslatingMessageIds = emptySet()
    sendingMessage = false
    recordingVoice = false
    preparingVoice = false
    voiceRecordingChatId = null
    authConfig = null
    clearChats()
    selectedChat = null
    resetCategoryState()
    resetMemoryState()
    resetAiChannelState()
    resetAccountPreferencesState()
    resetAccountManagementState()
    resetMigrationState()
    resetChatFlagsState()
    resetContactSettingsState()
    resetManagedChatsState()
    resetHistoryImportState()
    resetTelegramImportState()
    resetContactProfileState()
    contactsState = DesktopContactsState.Idle
    messages = emptyList()
    conversationMessageCache.clear()
    pinnedStateByChatId.clear()
    // Each mailbox is closed before the map is cleared, because clearing alone would drop the
    // references without closing them.
    textSendMailboxByChat.values.forEach { it.close() }
    textSendMailboxByChat.clear()
    draftsByChatId.clear()
    lastDraftChatId = null
    messagesLoadGeneration.incrementAndGet()
    resetPinnedMessageState()
    resetForwardSession()
    messageDraft = ""
    resetReplyCandidates()
    // Cancels a pending browser login before the reference is dropped, then resets the waiting
    // flag and its start time to 0.
    googleBrowserSession?.cancel()
    googleBrowserSession = null
    loginWaitingForBrowser = false
    loginWaitStartedAtMillis = 0L
    loginError = null
    emailOtpSent = false
    loginRetry = null
    qrLoginEpoch += 1
    qrLogin = null
    signedInEmail = null
    clearAskAiOnSignOut()
    status = statusText
  }

  /**
   * Pairs the intent text with the candidate reply chosen for it.
   */
  data class SelectedCandidateDraft(
    val intentText: String,
    val candidateText: String,
  )
}
