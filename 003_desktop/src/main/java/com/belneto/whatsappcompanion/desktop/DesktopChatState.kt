/*
 * Holds the observable UI state of the desktop chat client, plus nullable function hooks that
 * other code assigns to do network and file work. Most properties are backed by Compose
 * mutableStateOf, so assigning them updates any composable that reads them. Request ids, epochs,
 * jobs, hooks and some caches are plain fields and are not observed. Many reset helpers bump a
 * counter before clearing their fields, so an id captured before the reset no longer equals the
 * current one. signOut bumps sessionEpoch first, then runs the reset helpers and the direct clears
 * in a fixed order, and writes status last.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.AccountSession
import com.belneto.whatsappcompanion.AdoptStagingResult
import com.belneto.whatsappcompanion.AiChannelAvailability
import com.belneto.whatsappcompanion.AiChannelBot
import com.belneto.whatsappcompanion.ContactProfileResult
import com.belneto.whatsappcompanion.FcaImportResult
import com.belneto.whatsappcompanion.FloreGroupPinAccess
import com.belneto.whatsappcompanion.ImportChatsResult
import com.belneto.whatsappcompanion.ImportableChat
import com.belneto.whatsappcompanion.ReplyCandidatesResult
import com.belneto.whatsappcompanion.SharedHttp
import com.belneto.whatsappcompanion.TelegramExportChat
import com.belneto.whatsappcompanion.TelegramStageResult
import com.belneto.whatsappcompanion.TelegramStorageQuota
import com.belneto.whatsappcompanion.CategorySummary
import com.belneto.whatsappcompanion.ChatCategoriesResult
import com.belneto.whatsappcompanion.ChatCollection
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.FloreContactSummary
import com.belneto.whatsappcompanion.ForwardAiStatus
import com.belneto.whatsappcompanion.ForwardEligibilityDto
import com.belneto.whatsappcompanion.ForwardHttpOutcome
import com.belneto.whatsappcompanion.ForwardPostBody
import com.belneto.whatsappcompanion.ForwardTargetResultDto
import com.belneto.whatsappcompanion.InboxPage
import com.belneto.whatsappcompanion.SendEnqueueResult
import java.awt.Window
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * The primary constructor takes only the coroutine scope, kept internal for other code in the
 * module, and starts no load by itself.
 */
class DesktopChatState(
    internal val scope: CoroutineScope,
) {
    /** A state for the backend at [baseUrl] that loads the chats with [apiKey] at once when one is given. */
    constructor(scope: CoroutineScope, baseUrl: String, apiKey: String) : this(scope) {
        // A blank or whitespace-only key skips loadManually and leaves the state empty; for
        // example, apiKey "   " starts nothing.
        if (apiKey.isNotBlank()) loadManually(baseUrl, apiKey)
    }

    /**
     * Free-form status line; signOut overwrites it last, with "Signed out." unless the caller
     * passes other text.
     */
    var status: String by mutableStateOf("")
    var loginWaitingForBrowser: Boolean by mutableStateOf(false)
    var loginWaitStartedAtMillis: Long? by mutableStateOf(null)
    var loginError: String? by mutableStateOf(null)
    var emailOtpSent: Boolean by mutableStateOf(false)
    /**
     * A plain field, not observed; signOut cancels the session before dropping the reference, so
     * no browser wait is left running.
     */
    var googleBrowserSession: GoogleAuthBrowserSession? = null
    var loginRetry: (() -> Unit)? = null
    var qrLogin: DesktopQrLoginUi? by mutableStateOf(null)
    /**
     * A plain counter that signOut increments while clearing qrLogin, so any epoch read before
     * sign-out no longer matches.
     */
    var qrLoginEpoch: Int = 0
    var loadingChats: Boolean by mutableStateOf(false)
    var loadingMoreChats: Boolean by mutableStateOf(false)
    var loadingMessages: Boolean by mutableStateOf(false)
    var updatingChatPreferences: Boolean by mutableStateOf(false)
    var accountPreferences: SharedHttp.UserPreferences? by mutableStateOf(null)
    var updatingAccountPreferences: Boolean by mutableStateOf(false)
    var accountSettingsVisible: Boolean by mutableStateOf(false)
    var accountSessions: List<AccountSession> by mutableStateOf(emptyList())
    var loadingAccountSessions: Boolean by mutableStateOf(false)
    var accountSessionsError: String? by mutableStateOf(null)
    /**
     * Sets of account ids with a disconnect or history delete in flight; a change must assign a
     * new set, because editing a set in place would not notify observers.
     */
    var disconnectingAccountIds: Set<String> by mutableStateOf(emptySet())
    var deletingHistoryAccountIds: Set<String> by mutableStateOf(emptySet())
    var sessionsWithStaging: Set<String> by mutableStateOf(emptySet())
    var adoptStagingResult: AdoptStagingResult? by mutableStateOf(null)
    var adoptStagingError: String? by mutableStateOf(null)
    var adoptStagingBusy: Boolean by mutableStateOf(false)
    /**
     * Bumped in resetAccountManagementState just before sessionsWithStaging is cleared, so a
     * staging lookup tagged with the old id differs from the current one.
     */
    var stagingPresenceRequestId: Int = 0
    var telegramLoginSessionId: String? by mutableStateOf(null)
    var telegramLoginStep: TelegramLoginStep by mutableStateOf(TelegramLoginStep.Phone)
    var telegramLoginBusy: Boolean by mutableStateOf(false)
    var telegramLoginError: String? by mutableStateOf(null)
    /**
     * Phone number and code hash are plain fields, not observed; they are cleared together with
     * the observed login step fields in resetAccountManagementState.
     */
    var telegramLoginPhoneNumber: String? = null
    var telegramLoginPhoneCodeHash: String? = null
    var telegramLoginRequestId: Int = 0
    var telegramLoginJob: Job? = null
    /**
     * A single instance for the state's whole lifetime; resetWhatsAppPairingState calls dismiss on
     * it rather than replacing it.
     */
    val whatsappPairingFlow: WhatsAppPairingFlow = WhatsAppPairingFlow()
    var whatsappPairingSessionId: String? by mutableStateOf(null)
    var whatsappPairingCreatesSession: Boolean by mutableStateOf(false)
    var whatsappPairingCode: String? by mutableStateOf(null)
    var whatsappPairingExpiresAt: String? by mutableStateOf(null)
    var whatsappPairingPhoneDigits: String? = null
    /**
     * Incremented by resetWhatsAppPairingState before the job is cancelled, so work that captured
     * the previous id can tell that it is stale.
     */
    var whatsappPairingOperationId: Int = 0
    var whatsappPairingJob: Job? = null
    var conversationMigration: ConversationMigrationUiState? by mutableStateOf(null)
    var migrationInvite: MigrationInviteUiState? by mutableStateOf(null)
    var retranslatingMessageIds: Set<String> by mutableStateOf(emptySet())
    var sendingMessage: Boolean by mutableStateOf(false)
    var recordingVoice: Boolean by mutableStateOf(false)
    var preparingVoice: Boolean by mutableStateOf(false)
    var authConfig: AuthConfig? by mutableStateOf(null)
    /**
     * Held as a read-only list; the helpers below always build a new list and assign it, which is
     * what notifies observers.
     */
    var chats: List<ChatSummary> by mutableStateOf(emptyList())
    /**
     * These three paging fields and chats are written together by setChats from one InboxPage and
     * cleared together by clearChats.
     */
    var chatsMayHaveMore: Boolean by mutableStateOf(false)
    var chatsPagesLoaded: Int by mutableStateOf(0)
    var chatsStalled: Boolean by mutableStateOf(false)
    /**
     * A separate ChatSummary value that does not follow edits to chats; the replaceChat helpers
     * below update both so that the two stay in step.
     */
    var selectedChat: ChatSummary? by mutableStateOf(null)
    var showTakeoverChats: Boolean by mutableStateOf(false)
    var categories: List<CategorySummary> by mutableStateOf(emptyList())
    var selectedCategoryId: String? by mutableStateOf(null)

    var categoryChatIds: CategoryChatIds? by mutableStateOf(null)

    // Per-chat category assignment cache: chatId -> category ids the chat is a member of.
    var chatCategoryIds: Set<String> by mutableStateOf(emptySet())

    // Chats whose category membership fetch failed, keyed by chatId.
    var chatCategoriesUnavailableChatIds: Set<String> by mutableStateOf(emptySet())
    var chatCategoriesLoading: Boolean by mutableStateOf(false)
    var updatingChatCategories: Boolean by mutableStateOf(false)
    var assistantMemoryEnabled: Boolean by mutableStateOf(false)
    var updatingRemember: Boolean by mutableStateOf(false)
    var updatingMuted: Boolean by mutableStateOf(false)
    var updatingPinned: Boolean by mutableStateOf(false)
    var updatingBlocked: Boolean by mutableStateOf(false)
    var deletingChat: Boolean by mutableStateOf(false)
    var updatingShareReadTyping: Boolean by mutableStateOf(false)

    // In-flight guard for the disappearing-messages update.
    var updatingDisappearingMessages: Boolean by mutableStateOf(false)

    // In-flight guard for clearing the chat.
    var clearingChat: Boolean by mutableStateOf(false)

    // In-flight guard for the chat-scoped gender override update.
    var updatingGender: Boolean by mutableStateOf(false)

    // The per-chat tone override.
    var chatTone: String? by mutableStateOf(null)
    var updatingTone: Boolean by mutableStateOf(false)

    // Chat the tone state belongs to.
    var chatToneChatId: String? = null

    /**
     * A plain counter that resetChatFlagsState increments along with clearing chatToneChatId and
     * chatTone.
     */
    var chatToneRequestId: Int = 0

    var updatingContactRemark: Boolean by mutableStateOf(false)
    var reportingContact: Boolean by mutableStateOf(false)

    var aiChannelAvailability: AiChannelAvailability? by mutableStateOf(null)
    var aiChannelBots: List<AiChannelBot> by mutableStateOf(emptyList())
    var aiChannelBotChatIds: Set<String> by mutableStateOf(emptySet())
    var loadingAiChannel: Boolean by mutableStateOf(false)

    var creatingAiBot: Boolean by mutableStateOf(false)
    var aiChannelError: String? by mutableStateOf(null)
    var managedChats: List<ChatSummary> by mutableStateOf(emptyList())
    var loadingManagedChats: Boolean by mutableStateOf(false)
    var managedChatsError: String? by mutableStateOf(null)

    // Ids of managed chats whose update is in flight.
    var updatingManagedChatIds: Set<String> by mutableStateOf(emptySet())
    var importableChats: List<ImportableChat> by mutableStateOf(emptyList())
    var loadingImportable: Boolean by mutableStateOf(false)
    var importing: Boolean by mutableStateOf(false)
    var importResult: ImportChatsResult? by mutableStateOf(null)
    var importHistoryError: String? by mutableStateOf(null)

    /**
     * A plain field, not observed, cleared by resetHistoryImportState together with the observed
     * import fields.
     */
    var importHistorySessionId: String? = null

    var importWizardOpen: Boolean by mutableStateOf(false)
    var importWizardState: ImportWizardState by mutableStateOf(ImportWizardState())
    var importWizardError: String? by mutableStateOf(null)
    var importWizardOutcome: ImportWizardOutcome? by mutableStateOf(null)
    var telegramImportWizardOpen: Boolean by mutableStateOf(false)
    var telegramImportStep: TelegramImportWizardStep by mutableStateOf(TelegramImportWizardStep.PickDirectory)
    var telegramImportDir: String? by mutableStateOf(null)
    var telegramImportParsing: Boolean by mutableStateOf(false)
    var telegramImportParseError: String? by mutableStateOf(null)
    var telegramImportChat: TelegramExportChat? by mutableStateOf(null)
    var telegramImportSelfFromId: String? by mutableStateOf(null)
    var telegramImportTargetSessionId: String? by mutableStateOf(null)
    var telegramImportUploading: Boolean by mutableStateOf(false)
    var telegramImportError: String? by mutableStateOf(null)
    var telegramImportQuotaError: TelegramStorageQuota? by mutableStateOf(null)
    var telegramImportResult: TelegramStageResult? by mutableStateOf(null)
    /**
     * Incremented by resetTelegramImportState, so an import step that captured the old id sees a
     * different value after a reset.
     */
    var telegramImportRequestId: Int = 0
    var fcaImportWizardOpen: Boolean by mutableStateOf(false)
    var fcaImportStep: FcaImportWizardStep by mutableStateOf(FcaImportWizardStep.PickFiles)
    var fcaImportFileNames: List<String> by mutableStateOf(emptyList())
    var fcaImportOpening: Boolean by mutableStateOf(false)
    var fcaImportError: String? by mutableStateOf(null)
    var fcaImportResult: FcaImportResult? by mutableStateOf(null)
    /**
     * The File objects are kept in a plain field, and only their names in the observed
     * fcaImportFileNames; resetFcaImportState empties both lists.
     */
    var fcaImportFiles: List<File> = emptyList()
    var fcaImportRequestId: Int = 0
    var contactProfile: ContactProfileResult? by mutableStateOf(null)
    var loadingContactProfile: Boolean by mutableStateOf(false)
    var contactProfileError: String? by mutableStateOf(null)
    /**
     * Incremented by resetContactProfileState before the profile and its error are cleared.
     */
    var contactProfileRequestId: Int = 0
    var contactsState: DesktopContactsState by mutableStateOf(DesktopContactsState.Idle)
    var messages: List<ChatMessage> by mutableStateOf(emptyList())
    var pinnedMessages: List<ChatMessage> by mutableStateOf(emptyList())
    var pinnedMessageCount: Int by mutableStateOf(0)
    var floreGroupPinAccess: FloreGroupPinAccess? by mutableStateOf(null)
    var updatingMessagePinIds: Set<String> by mutableStateOf(emptySet())
    var pinnedJumpMessageId: String? by mutableStateOf(null)
    var pinnedJumpRequest: Long by mutableStateOf(0L)
    var pinnedJumpHistoryNotice: PinnedJumpHistoryNotice? by mutableStateOf(null)
    var messageDraft: String by mutableStateOf("")
    var composerEmptyHintVisible: Boolean by mutableStateOf(false)
    /**
     * A plain map, not observed, so writing it does not recompose anything; signOut clears it
     * along with lastDraftChatId.
     */
    val draftsByChatId: MutableMap<String, String> = mutableMapOf()
    var lastDraftChatId: String? = null
    var lastLoadedChatId: String? = null
    val conversationMessageCache: ConversationMessageCache = ConversationMessageCache()
    /**
     * Atomic so that it can be bumped and read from different threads without a lock; signOut
     * increments it, so a generation read before sign-out no longer equals the current one.
     */
    val messagesLoadGeneration: AtomicInteger = AtomicInteger(0)

    // chatId whose messages last loaded successfully.
    @Volatile
    var loadSucceededChatId: String? = null

    /**
     * Both fetchers are null until assigned; this class only stores them and never calls them.
     */
    var conversationMessagesFetcher: ((AuthConfig, ChatSummary) -> List<ChatMessage>)? = null
    var conversationPageFetcher: ((AuthConfig, ChatSummary, String?) -> ConversationPage)? = null
    var chatContentGeneration: Int by mutableStateOf(0)

    /**
     * The media hooks and windows below are null until assigned; this class only holds them and
     * never calls them.
     */
    var mediaServerChecker: ((AuthConfig, ChatMessage) -> MediaServerCheck)? = null
    var mediaLocalCopyDeleter: ((ChatMessage) -> Unit)? = null
    var mediaViewerFetchOriginal: ((ChatMessage) -> ByteArray)? = null
    var mediaViewerLocalOriginal: ((ChatMessage) -> ByteArray)? = null
    var mediaViewerDownloadOriginal: ((ChatMessage) -> ByteArray)? = null
    var mediaSaveSink: ((ChatMessage, ByteArray, String) -> Unit)? = null
    var mediaPrintSink: ((ChatMessage, BufferedImage) -> Unit)? = null
    var mediaClipboardSink: ((Transferable) -> Unit)? = null
    var mediaViewerAwtWindow: Window? = null
    var mediaEditorConfirmDiscard: (() -> Boolean)? = null
    var mediaEditorEncoder: ((BufferedImage, Float) -> EncodedImage)? = null
    var mediaEditorBeforeOutput: (suspend () -> Unit)? = null
    var mediaEditorAwtWindow: Window? = null
    /**
     * A single decode cache for the state's lifetime; signOut does not clear it.
     */
    val mediaViewerDecodeCache: MediaViewerDecodeCache = MediaViewerDecodeCache()
    var mediaViewer: MediaViewerUi by mutableStateOf(MediaViewerUi())
    /**
     * Jobs held here so they can be cancelled later; they are plain fields, not observed.
     */
    var mediaViewerCloseJob: Job? = null
    var mediaViewerIngestJob: Job? = null

    var textSendHttp: ((AuthConfig, String, String) -> SendEnqueueResult)? = null
    var forwardSession: DesktopForwardSession? by mutableStateOf(null)
    /**
     * A plain counter kept beside the observed forwardSession; it is not observed itself.
     */
    var forwardRequestGeneration: Int = 0
    var forwardPoster: ((AuthConfig, ForwardPostBody) -> ForwardHttpOutcome)? = null
    var forwardTargetLoader: ((AuthConfig) -> List<ForwardTargetOption>)? = null
    var forwardEligibilityLoader: ((AuthConfig, String) -> ForwardEligibilityDto)? = null
    var forwardAiStatusLoader: ((AuthConfig, ForwardTargetResultDto) -> ForwardAiStatus)? = null
    /**
     * With these defaults the budget covers 240_000 / 3_000 = 80 poll intervals of three seconds
     * each, four minutes in total.
     */
    var forwardPollIntervalMs: Long = 3_000L
    var forwardPollBudgetMs: Long = 240_000L

    var serverLogoutHttp: ((AuthConfig) -> Unit)? = null

    // Per-chat text-send mailboxes, keyed by chat id.
    val textSendMailboxByChat: ConcurrentHashMap<String, DesktopTextSendMailbox> = ConcurrentHashMap()

    // Ask AI document lifecycle state.
    var assistantDocument: AssistantDocumentUi? by mutableStateOf(null)

    // True while an Ask AI request is in flight.
    var askAiBusy: Boolean by mutableStateOf(false)

    // Ask AI request sequence number.
    var askAiSeq: Int = 0

    var askAiPostJson: ((AuthConfig, String, String, Int) -> HttpJsonReply)? = null
    var askAiGetJson: ((AuthConfig, String, Int) -> HttpJsonReply)? = null

    var askAiContactsFetcher: ((AuthConfig) -> List<FloreContactSummary>)? = null

    var askAiClearJob: Job? = null

    /**
     * A map from string key to operation, replaced whole on change so observers see the update.
     */
    var askOps: Map<String, AskDocOp> by mutableStateOf(emptyMap())
    var docQaBusyKey: String? by mutableStateOf(null)
    /**
     * The limit, the clock and the delay are plain vars that can be swapped, so the timing can run
     * on a supplied clock and delay instead of the wall clock and a real coroutine delay.
     */
    var askQaPendingLimitMs: Long = ASK_QA_PENDING_LIMIT_MS
    var askQaNowMs: () -> Long = { System.currentTimeMillis() }
    var askQaDelay: suspend (Long) -> Unit = { delay(it) }
    /**
     * The category and inbox fetchers and the updater are null until assigned; this class never
     * calls them itself.
     */
    var chatCategoriesFetcher: ((AuthConfig, String) -> ChatCategoriesResult)? = null
    var categoriesListFetcher: ((AuthConfig, String) -> List<CategorySummary>)? = null
    var categoryChatsFetcher: ((AuthConfig, String) -> ChatCollection)? = null
    var chatCategoriesUpdater: ((AuthConfig, String, Set<String>) -> Set<String>)? = null
    var inboxPagesFetcher: ((AuthConfig, Int, Boolean) -> InboxPage)? = null
    /**
     * Swappable like askQaDelay; the default suspends with the coroutine delay for the given
     * milliseconds.
     */
    var chatListPollDelay: suspend (Long) -> Unit = { delay(it) }
    /**
     * A plain map, not observed; signOut clears it together with the message cache.
     */
    val pinnedStateByChatId: MutableMap<String, PinnedBannerSnapshot> = mutableMapOf()
    var replyCandidates: ReplyCandidatesResult? by mutableStateOf(null)
    var selectedCandidateDraft: SelectedCandidateDraft? by mutableStateOf(null)
    var candidateIntentText: String? by mutableStateOf(null)
    var composerFocusRequest: Int by mutableStateOf(0)
    var generatingReplies: Boolean by mutableStateOf(false)
    var signedInEmail: String? by mutableStateOf(null)
    /**
     * Observed counter that signOut increments as its first step.
     */
    var sessionEpoch: Int by mutableStateOf(0)
    /**
     * Incremented by resetCategoryState before the category fields are cleared.
     */
    var categoryFilterRequestId: Int = 0
    var voiceRecordingChatId: String? = null
    /**
     * A plain map of migration states keyed by string; resetMigrationState clears it along with
     * the observed migration fields.
     */
    val conversationMigrationDrafts: MutableMap<String, ConversationMigrationUiState> = mutableMapOf()

    /**
     * Copies the four fields of the page one by one; each assignment is a separate state write.
     */
    fun setChats(page: InboxPage) {
        chats = page.items
        chatsMayHaveMore = page.mayHaveMore
        chatsPagesLoaded = page.pagesFetched
        chatsStalled = page.stalled
    }

    /**
     * Restores the starting values that setChats would otherwise overwrite: empty list, no further
     * pages, zero pages loaded, not stalled.
     */
    fun clearChats() {
        chats = emptyList()
        chatsMayHaveMore = false
        chatsPagesLoaded = 0
        chatsStalled = false
    }

    /**
     * Keeps the order and length of the list and replaces each element with the transform's
     * result, then assigns the new list.
     */
    fun mapChats(transform: (ChatSummary) -> ChatSummary) {
        chats = chats.map(transform)
    }

    /**
     * Drops every chat that matches; selectedChat is not touched, so a removed chat stays selected
     * unless the caller clears it.
     */
    fun removeChats(predicate: (ChatSummary) -> Boolean) {
        chats = chats.filterNot(predicate)
    }

    /**
     * Hands the whole current list to the transform and stores whatever list it returns, so the
     * transform may reorder, add or remove entries.
     */
    fun mutateChats(transform: (List<ChatSummary>) -> List<ChatSummary>) {
        chats = transform(chats)
    }

    /**
     * Bumps the request id first, then clears the category list, the selection, the membership
     * sets and both in-flight flags.
     */
    internal fun resetCategoryState() {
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


    /**
     * Bumps the Telegram login id and cancels its job before anything else, then resets WhatsApp
     * pairing, bumps the staging id and clears the account, staging and login-step fields.
     */
    internal fun resetAccountManagementState() {
        telegramLoginRequestId++
        telegramLoginJob?.cancel()
        telegramLoginJob = null
        resetWhatsAppPairingState()
        accountSessions = emptyList()
        loadingAccountSessions = false
        accountSessionsError = null
        disconnectingAccountIds = emptySet()
        deletingHistoryAccountIds = emptySet()
        stagingPresenceRequestId++
        sessionsWithStaging = emptySet()
        adoptStagingResult = null
        adoptStagingError = null
        adoptStagingBusy = false
        telegramLoginSessionId = null
        telegramLoginStep = TelegramLoginStep.Phone
        telegramLoginBusy = false
        telegramLoginError = null
        telegramLoginPhoneNumber = null
        telegramLoginPhoneCodeHash = null
    }


    /**
     * Increments the operation id, cancels and drops the job, clears the pairing fields, and
     * finally dismisses the shared flow.
     */
    internal fun resetWhatsAppPairingState() {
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


    /**
     * Clears the observed migration and invite along with the per-key drafts map.
     */
    internal fun resetMigrationState() {
        conversationMigration = null
        migrationInvite = null
        conversationMigrationDrafts.clear()
    }


    /**
     * Sets every chat-level in-flight flag back to false, then bumps chatToneRequestId before
     * dropping the tone and the chat it belonged to.
     */
    internal fun resetChatFlagsState() {
        updatingMuted = false
        updatingPinned = false
        updatingBlocked = false
        deletingChat = false
        updatingShareReadTyping = false
        updatingDisappearingMessages = false
        clearingChat = false
        updatingGender = false
        chatToneRequestId++
        chatToneChatId = null
        chatTone = null
        updatingTone = false
    }


    internal fun resetContactSettingsState() {
        updatingContactRemark = false
        reportingContact = false
    }


    /**
     * Empties the managed chats, their error, the loading flag and the set of chats being updated.
     */
    internal fun resetManagedChatsState() {
        managedChats = emptyList()
        loadingManagedChats = false
        managedChatsError = null
        updatingManagedChatIds = emptySet()
    }


    /**
     * Clears the observed import fields and the plain importHistorySessionId together.
     */
    internal fun resetHistoryImportState() {
        importableChats = emptyList()
        loadingImportable = false
        importing = false
        importResult = null
        importHistoryError = null
        importHistorySessionId = null
    }


    /**
     * Closes the wizard and assigns a fresh ImportWizardState instance instead of editing the old
     * one.
     */
    internal fun resetImportWizardState() {
        importWizardOpen = false
        importWizardState = ImportWizardState()
        importWizardError = null
        importWizardOutcome = null
    }

    /**
     * Bumps the request id, closes the wizard, returns it to the PickDirectory step and clears the
     * directory, parsed chat, target, results and errors.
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
     * Bumps the request id, returns to the PickFiles step and empties both the File list and its
     * observed name list.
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
     * Besides the candidates and the chosen draft, this also stops the generating flag and hides
     * the composer empty hint.
     */
    internal fun resetReplyCandidates() {
      replyCandidates = null
      selectedCandidateDraft = null
      candidateIntentText = null
      generatingReplies = false
      composerEmptyHintVisible = false
    }

    /**
     * Replaces each entry in chats whose chatId matches with a copy that carries the new flag,
     * then does the same for selectedChat when its id matches; a selected chat that is missing
     * from the list is still updated, and an id found in neither leaves both unchanged.
     */
    internal fun replaceChatRememberEnabled(chatId: String, enabled: Boolean) {
      mapChats { chat ->
        if (chat.chatId == chatId) chat.copy(rememberEnabled = enabled) else chat
      }
      if (selectedChat?.chatId == chatId) {
        selectedChat = selectedChat?.copy(rememberEnabled = enabled)
      }
    }

    /**
     * Same pattern as replaceChatRememberEnabled, applied to notificationsMuted.
     */
    internal fun replaceChatMuted(chatId: String, muted: Boolean) {
      mapChats { chat ->
        if (chat.chatId == chatId) chat.copy(notificationsMuted = muted) else chat
      }
      if (selectedChat?.chatId == chatId) {
        selectedChat = selectedChat?.copy(notificationsMuted = muted)
      }
    }

    /**
     * Same pattern, applied to isPinned.
     */
    internal fun replaceChatPinned(chatId: String, pinned: Boolean) {
      mapChats { chat ->
        if (chat.chatId == chatId) chat.copy(isPinned = pinned) else chat
      }
      if (selectedChat?.chatId == chatId) {
        selectedChat = selectedChat?.copy(isPinned = pinned)
      }
    }

    /**
     * Same pattern, applied to isBlocked.
     */
    internal fun replaceChatBlocked(chatId: String, blocked: Boolean) {
      mapChats { chat ->
        if (chat.chatId == chatId) chat.copy(isBlocked = blocked) else chat
      }
      if (selectedChat?.chatId == chatId) {
        selectedChat = selectedChat?.copy(isBlocked = blocked)
      }
    }

    /**
     * Writes all three flags in one copy, so a chat is never seen with hidden set but blocked and
     * muted still holding their old values.
     */
    internal fun replaceChatDeleteFlags(chatId: String, hidden: Boolean, blocked: Boolean, muted: Boolean) {
      mapChats { chat ->
        if (chat.chatId == chatId) chat.copy(isHidden = hidden, isBlocked = blocked, notificationsMuted = muted) else chat
      }
      if (selectedChat?.chatId == chatId) {
        selectedChat = selectedChat?.copy(isHidden = hidden, isBlocked = blocked, notificationsMuted = muted)
      }
    }

    /**
     * Same pattern, applied to shareReadTypingStatus.
     */
    internal fun replaceChatShareReadTyping(chatId: String, enabled: Boolean) {
      mapChats { chat ->
        if (chat.chatId == chatId) chat.copy(shareReadTypingStatus = enabled) else chat
      }
      if (selectedChat?.chatId == chatId) {
        selectedChat = selectedChat?.copy(shareReadTypingStatus = enabled)
      }
    }

    /**
     * Same pattern, applied to disappearingMessagesEnabled.
     */
    internal fun replaceChatDisappearingMessages(chatId: String, enabled: Boolean) {
      mapChats { chat ->
        if (chat.chatId == chatId) chat.copy(disappearingMessagesEnabled = enabled) else chat
      }
      if (selectedChat?.chatId == chatId) {
        selectedChat = selectedChat?.copy(disappearingMessagesEnabled = enabled)
      }
    }

    /**
     * A null gender is copied as is, which clears contactGender on both the list entry and the
     * selection.
     */
    internal fun replaceChatGender(chatId: String, gender: String?) {
      mapChats { chat ->
        if (chat.chatId == chatId) chat.copy(contactGender = gender) else chat
      }
      if (selectedChat?.chatId == chatId) {
        selectedChat = selectedChat?.copy(contactGender = gender)
      }
    }

    /**
     * A null displayName is copied as is into both the list entry and the selection.
     */
    internal fun replaceContactDisplayName(chatId: String, displayName: String?) {
      mapChats { chat ->
        if (chat.chatId == chatId) chat.copy(displayName = displayName) else chat
      }
      if (selectedChat?.chatId == chatId) {
        selectedChat = selectedChat?.copy(displayName = displayName)
      }
    }

    /**
     * Increments sessionEpoch before anything else, then stops audio recording, clears the stored
     * session and resets each area in turn; status is assigned last, so it shows only after every
     * field has been reset.
     */
    fun signOut(statusText: String = "Signed out.") {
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
      resetImportWizardState()
      resetTelegramImportState()
      resetFcaImportState()
      resetContactProfileState()
      contactsState = DesktopContactsState.Idle
      messages = emptyList()
      conversationMessageCache.clear()
      pinnedStateByChatId.clear()
      // Closes every mailbox before the map is cleared, so none is left open without a reference
      // to it.
      textSendMailboxByChat.values.forEach { it.close() }
      textSendMailboxByChat.clear()
      draftsByChatId.clear()
      lastDraftChatId = null
      // Bumps the load generation after the message cache and pinned state have been cleared.
      messagesLoadGeneration.incrementAndGet()
      resetPinnedMessageState()
      resetForwardSession()
      messageDraft = ""
      resetReplyCandidates()
      // Cancels the browser login session before dropping it, matching how the Telegram and
      // pairing jobs are cancelled before being nulled.
      googleBrowserSession?.cancel()
      googleBrowserSession = null
      loginWaitingForBrowser = false
      loginWaitStartedAtMillis = 0L
      loginError = null
      emailOtpSent = false
      loginRetry = null
      // Bumps the QR epoch before clearing qrLogin, so an epoch read earlier no longer matches.
      qrLoginEpoch += 1
      qrLogin = null
      signedInEmail = null
      clearAskAiOnSignOut()
      status = statusText
    }

    /**
     * Pairs the intent text with the candidate text chosen from it; resetReplyCandidates clears it
     * together with candidateIntentText.
     */
    data class SelectedCandidateDraft(
      val intentText: String,
      val candidateText: String,
    )
}
