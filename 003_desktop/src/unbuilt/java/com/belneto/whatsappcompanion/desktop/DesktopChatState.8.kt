/*
 * Holds the desktop chat screen's state and resets it group by group. Properties backed by
 * mutableStateOf are Compose snapshot state, so composables that read them recompose when they
 * change; the private fields and counters are plain variables that do not. Each reset method puts
 * one area (categories, memory, accounts, WhatsApp pairing, migration, chat flags, contacts,
 * managed chats, history import, import wizard) back to its starting values. Several resets also
 * increment a request or operation counter and cancel a stored Job, so any id captured before the
 * reset no longer equals the current one.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.CategorySummary
import com.belneto.whatsappcompanion.ChatCategoriesResult
import com.belneto.whatsappcompanion.ChatCollection
import com.belneto.whatsappcompanion.FloreContactSummary
import com.belneto.whatsappcompanion.InboxPage
import com.belneto.whatsappcompanion.ReplyCandidatesResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * The constructor is internal, and the given pairing flow is dismissed by every call to
 * resetWhatsAppPairingState.
 */
class DesktopChatState internal constructor(
    private val whatsappPairingFlow: WhatsAppPairingFlow,
) {
    /**
     * These Int counters start at 0 and only increase here; each reset that owns one increments
     * it, so an id read earlier no longer matches.
     */
    private var stagingPresenceRequestId = 0
    private var telegramLoginPhoneNumber: String? = null
    private var telegramLoginPhoneCodeHash: String? = null
    private var telegramLoginRequestId = 0
    /**
     * Cancelled and set to null by resetAccountManagementState.
     */
    private var telegramLoginJob: Job? = null
    private var whatsappPairingPhoneDigits: String? = null
    private var whatsappPairingOperationId = 0
    /**
     * Cancelled and set to null by resetWhatsAppPairingState.
     */
    private var whatsappPairingJob: Job? = null
    private var chatToneChatId: String? = null
    private var chatToneRequestId = 0
    private var importHistorySessionId: String? = null
    var assistantDocument: AssistantDocumentUi? by mutableStateOf(null)
    var askAiBusy: Boolean by mutableStateOf(false)
    internal var askAiSeq = 0
    /**
     * These function hooks are null until assigned; nothing in this class sets them.
     */
    internal var askAiPostJson: ((cfg: AuthConfig, baseUrl: String, url: String, timeoutMs: Int) -> HttpJsonReply)? = null
    internal var askAiGetJson: ((cfg: AuthConfig, baseUrl: String, timeoutMs: Int) -> HttpJsonReply)? = null
    internal var askAiContactsFetcher: ((cfg: AuthConfig) -> List<FloreContactSummary>)? = null
    internal var askAiClearJob: Job? = null
    var askOps: Map<String, AskDocOp> by mutableStateOf(emptyMap())
    var docQaBusyK: String? by mutableStateOf(null)
    internal var askQaPendingLimitMs = 0L
    /**
     * The clock and the two delay functions default to System.currentTimeMillis and coroutine
     * delay, and can be swapped for other implementations through these internal vars.
     */
    internal var askQaNowMs: () -> Long = { System.currentTimeMillis() }
    internal var askQaDelay: suspend (Long) -> Unit = { ms -> delay(ms) }
    internal var chatCategoriesFetcher: ((cfg: AuthConfig, chatId: String) -> ChatCategoriesResult)? = null
    internal var categoriesListFetcher: ((cfg: AuthConfig, baseUrl: String) -> List<CategorySummary>)? = null
    internal var categoryChatsFetcher: ((cfg: AuthConfig, baseUrl: String) -> ChatCollection)? = null
    internal var chatCategoriesUpdater: ((cfg: AuthConfig, chatId: String, want: Set<String>) -> Set<String>)? = null
    internal var inboxPagesFetcher: ((cfg: AuthConfig, pageSize: Int, allowCachedFirstPage: Boolean) -> InboxPage)? = null
    internal var chatListPollDelay: suspend (Long) -> Unit = { ms -> delay(ms) }
    /**
     * This is a plain map rather than snapshot state, so changing it does not by itself trigger
     * recomposition.
     */
    internal val pinnedStateByChatId = mutableMapOf<String, PinnedBannerSnapshot>()
    var replyCandidates: ReplyCandidatesResult? by mutableStateOf(null)
    var selectedCandidateDraft: SelectedCandidateDraft? by mutableStateOf(null)
    var candidateIntentText: String? by mutableStateOf(null)
    /**
     * Starts at 0.
     */
    var composerFocusRequest: Int by mutableStateOf(0)
    var generatingReplies: Boolean by mutableStateOf(false)
    var signedInEmail: String? by mutableStateOf(null)
    var sessionEpoch: Int by mutableStateOf(0)
    internal var categoryFilterRequestId = 0
    internal var voiceRecordingChatId: String? = null
    /**
     * Keyed by String and emptied only by resetMigrationState in this class.
     */
    internal val conversationMigrationDrafts = mutableMapOf<String, ConversationMigrationUiState>()
    internal fun resetCategoryState() {
        // Incrementing the id means a filter request started before this reset carries an id that
        // no longer matches.
        categoryFilterRequestId++
        categories = emptyList()
        selectedCategoryId = null
        categoryChatIds = null
        chatCategoryIds = emptySet()
        chatCategoriesUnavailableChatIds = emptySet()
        chatCategoriesLoading = false
        updatingChatCategories = false
    }


    internal fun resetMemoryState() {
        assistantMemoryEnabled = false
        updatingRemember = false
    }


    internal fun resetAccountPreferencesState() {
        accountPreferences = null
        updatingAccountPreferences = false
        accountSettingsVisible = false
    }


    internal fun resetAccountManagementState() {
        // Incrementing the login id and cancelling the job both take effect before the remaining
        // login fields are cleared.
        telegramLoginRequestId++
        telegramLoginJob?.cancel()
        telegramLoginJob = null
        // Delegating here means an account reset also bumps the pairing id, cancels the pairing
        // job and dismisses the pairing flow.
        resetWhatsAppPairingState()
        accountSessions = emptyList()
        loadingAccountSessions = false
        accountSessionsError = null
        disconnectingAccountIds = emptySet()
        deletingHistoryAccountIds = emptySet()
        // Bumped along with clearing sessionsWithStaging, so a presence request started earlier
        // carries an id that no longer matches.
        stagingPresenceRequestId++
        sessionsWithStaging = emptySet()
        adoptStagingResult = null
        adoptStagingError = null
        adoptStagingBusy = false
        telegramLoginSessionId = null
        // The login step goes back to Phone, and the stored phone number and code hash below are
        // cleared.
        telegramLoginStep = TelegramLoginStep.Phone
        telegramLoginBusy = false
        telegramLoginError = null
        telegramLoginPhoneNumber = null
        telegramLoginPhoneCodeHash = null
    }


    internal fun resetWhatsAppPairingState() {
        // The id is incremented before the job is cancelled, and the flow is dismissed only after
        // every pairing field is cleared.
        whatsappPairingOperationId++
        whatsappPairingJob?.cancel()
        whatsappPairingJob = null
        whatsappPairingSessionId = null
        whatsappPairingCreatesSession = false
        whatsappPairingCode = null
        whatsappPairingExpiresAt = null
        whatsappPairingPhoneDigits = null
        whatsappPairingFlow.dismiss()
    }


    internal fun resetMigrationState() {
        conversationMigration = null
        migrationInvite = null
        conversationMigrationDrafts.clear()
    }


    internal fun resetChatFlagsState() {
        updatingMuted = false
        updatingPinned = false
        updatingBlocked = false
        deletingChat = false
        updatingShareReadTyping = false
        updatingDisappearingMessages = false
        clearingChat = false
        updatingGender = false
        // The tone id is bumped together with clearing the tone chat id and tone value.
        chatToneRequestId++
        chatToneChatId = null
        chatTone = null
        updatingTone = false
    }


    internal fun resetContactSettingsState() {
        updatingContactRemark = false
        reportingContact = false
    }


    internal fun resetManagedChatsState() {
        managedChats = emptyList()
        loadingManagedChats = false
        managedChatsError = null
        updatingManagedChatIds = emptySet()
    }


    internal fun resetHistoryImportState() {
        importableChats = emptyList()
        loadingImportable = false
        importing = false
        importResult = null
        importHistoryError = null
        importHistorySessionId = null
    }


    internal fun resetImportWizardState() {
        importWizardOpen = false
        // A fresh ImportWizardState replaces the old instance.
        importWizardState = ImportWizardState()
        importWizardError = null
        importWizardOutcome = null
    }

}
