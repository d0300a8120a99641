package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belneto.whatsappcompanion.AuthConfig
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
 * Holds the desktop chat screen's state. Properties delegated to mutableStateOf are Compose
 * snapshot state, so a composable that reads one recomposes when it is reassigned. Plain var
 * fields are not observed, and writing them never triggers recomposition.
 */
class DesktopChatState(
    private val scope: CoroutineScope,
) {
    var status: String by mutableStateOf("")
    var loginWaitingForBrowser: Boolean by mutableStateOf(false)
    var loginWaitStartedAtMillis: Long? by mutableStateOf(null)
    var loginError: String? by mutableStateOf(null)
    var emailOtpSent: Boolean by mutableStateOf(false)
    /**
     * This and loginRetry are plain fields, so replacing them does not recompose anything that
     * reads them.
     */
    var googleBrowserSession: GoogleAuthBrowserSession? = null
    var loginRetry: (() -> Unit)? = null
    var qrLogin: QrLoginUiState? by mutableStateOf(null)
    /**
     * This is a plain Int, not snapshot state, so incrementing it causes no recomposition. The
     * same holds for the other counters such as stagingPresenceRequestId and
     * telegramLoginRequestId.
     */
    var qrLoginEpoch: Int = 0
    var loadingChats: Boolean by mutableStateOf(false)
    var loadingMoreChats: Boolean by mutableStateOf(false)
    var loadingMessages: Boolean by mutableStateOf(false)
    var updatingChatPreferences: String? by mutableStateOf(null)
    var accountPreferences: AccountPreferencesDto? by mutableStateOf(null)
    var updatingAccountPreferences: Boolean by mutableStateOf(false)
    var accountSettingsVisible: Boolean by mutableStateOf(false)
    var accountSessions: List<AccountSessionDto> by mutableStateOf(emptyList())
    var loadingAccountSessions: Boolean by mutableStateOf(false)
    var accountSessionsError: String? by mutableStateOf(null)
    /**
     * The type is a read-only Set, so an update has to assign a new set, for example
     * disconnectingAccountIds = disconnectingAccountIds + id. Reassigning is also the only change
     * the snapshot state can see.
     */
    var disconnectingAccountIds: Set<String> by mutableStateOf(emptySet())
    var deletingHistoryAccountIds: Set<String> by mutableStateOf(emptySet())
    var sessionsWithStaging: List<ChannelSessionDto> by mutableStateOf(emptyList())
    var adoptStagingResult: AdoptStagingResult? by mutableStateOf(null)
    var adoptStagingError: String? by mutableStateOf(null)
    var adoptStagingBusy: Boolean by mutableStateOf(false)
    var stagingPresenceRequestId: Int = 0
    var telegramLoginSessionId: String? by mutableStateOf(null)
    var telegramLoginStep: String by mutableStateOf("phone")
    var telegramLoginBusy: Boolean by mutableStateOf(false)
    var telegramLoginError: String? by mutableStateOf(null)
    /**
     * These two fields are plain, unlike telegramLoginStep and telegramLoginError, so changing
     * them alone does not refresh the UI.
     */
    var telegramLoginPhoneNumber: String? = null
    var telegramLoginPhoneCodeHash: String? = null
    var telegramLoginRequestId: Int = 0
    var telegramLoginJob: Job? = null
    val whatsappPairingFlow: WhatsAppPairingFlow = WhatsAppPairingFlow()
    var whatsappPairingSessionId: String? by mutableStateOf(null)
    var whatsappPairingCreatesSession: Boolean by mutableStateOf(false)
    var whatsappPairingCode: String? by mutableStateOf(null)
    var whatsappPairingExpiresAt: Instant? by mutableStateOf(null)
    var whatsappPairingPhoneDigits: String? = null
    var whatsappPairingOperationId: Int = 0
    var whatsappPairingJob: Job? = null
    var conversationMigration: ConversationMigrationUiState? by mutableStateOf(null)
    var migrationInvite: ConversationMigrationStateDto? by mutableStateOf(null)
    var retranslatingMessageIds: Set<String> by mutableStateOf(emptySet())
    var sendingMessage: Boolean by mutableStateOf(false)
    var recordingVoice: Boolean by mutableStateOf(false)
    var preparingVoice: Boolean by mutableStateOf(false)
    var authConfig: AuthConfig? by mutableStateOf(null)
    var chats: List<ChatSummary> by mutableStateOf(emptyList())
    var chatsMayHaveMore: Boolean by mutableStateOf(false)
    var chatsPagesLoaded: Int by mutableStateOf(0)
    var chatsStalled: Boolean? by mutableStateOf(null)
    var selectedChat: ChatSummary? by mutableStateOf(null)
    var showTakeoverChats: Boolean by mutableStateOf(false)
    var categories: List<CategorySummary>? by mutableStateOf(null)
    var selectedCategoryId: String? by mutableStateOf(null)

    /**
     * This is nullable, so null remains distinguishable from an empty set.
     */
    var categoryChatIds: Set<String>? by mutableStateOf(null)

    // Per-chat category assignment cache: chatId -> category ids the chat is a member of.
    var chatCategoryIds: Map<String, Set<String>> by mutableStateOf(emptyMap())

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
    var chatTone: ChatTone? by mutableStateOf(null)
    var updatingTone: Boolean by mutableStateOf(false)

    // Chat the tone state belongs to.
    var chatToneChatId: String? = null

    var chatToneRequestId: Int = 0

    var updatingContactRemark: Boolean by mutableStateOf(false)
    var reportingContact: Boolean by mutableStateOf(false)

    var aiChannelAvailability: AiChannelAvailability? by mutableStateOf(null)
    var aiChannelBots: List<FcaBotSummary> by mutableStateOf(emptyList())
    var aiChannelBotChatIds: Map<String, String> by mutableStateOf(emptyMap())
    var loadingAiChannel: Boolean by mutableStateOf(false)

    var creatingAiBot: Boolean by mutableStateOf(false)
    var aiChannelError: String? by mutableStateOf(null)
    var managedChats: List<UnifiedChatSummary>? by mutableStateOf(null)
    var loadingManagedChats: Boolean by mutableStateOf(false)
    var managedChatsError: String? by mutableStateOf(null)

    // Ids of managed chats whose update is in flight.
    var updatingManagedChatIds: Set<String> by mutableStateOf(emptySet())
    var importableChats: List<ImportableChat>? by mutableStateOf(null)
    var loadingImportable: Boolean by mutableStateOf(false)
    var importing: Boolean by mutableStateOf(false)
    var importResult: ImportResult? by mutableStateOf(null)
    var importHistoryError: String? by mutableStateOf(null)

    var importHistorySessionId: String? = null

    var importWizardOpen: Boolean by mutableStateOf(false)
    var importWizardState: ImportWizardState? by mutableStateOf(null)
    var importWizardError: String? by mutableStateOf(null)
    var importWizardOutcome: ImportWizardOutcome? by mutableStateOf(null)
    var telegramImportWizardOpen: Boolean by mutableStateOf(false)
    var telegramImportStep: TelegramImportWizardStep by mutableStateOf(TelegramImportWizardStep.SelectFolder)
    var telegramImportDir: File? by mutableStateOf(null)
    var telegramImportParsing: Boolean by mutableStateOf(false)
    var telegramImportParseError: String? by mutableStateOf(null)
    var telegramImportChat: ParsedTelegramChat? by mutableStateOf(null)
    var telegramImportSelfFromId: String? by mutableStateOf(null)
    var telegramImportTargetSessionId: String? by mutableStateOf(null)
    var telegramImportUploading: Boolean by mutableStateOf(false)
    var telegramImportError: String? by mutableStateOf(null)
    var telegramImportQuotaError: TelegramImportQuotaError? by mutableStateOf(null)
    var telegramImportResult: TelegramImportOutcome? by mutableStateOf(null)
    var telegramImportRequestId: Int = 0
    var fcaImportWizardOpen: Boolean by mutableStateOf(false)
    var fcaImportStep: FcaImportWizardStep by mutableStateOf(FcaImportWizardStep.SelectFiles)
    var fcaImportFileNames: List<String> by mutableStateOf(emptyList())
    var fcaImportOpening: Boolean by mutableStateOf(false)
    var fcaImportError: String? by mutableStateOf(null)
    var fcaImportResult: WrapWebHistoryResultDto? by mutableStateOf(null)
    /**
     * Only the file names are snapshot state. The File list is a plain field, so changing it
     * without also updating fcaImportFileNames leaves the UI unchanged.
     */
    var fcaImportFiles: List<File> = emptyList()
    var fcaImportRequestId: Int = 0
    var contactProfile: ContactProfileDto? by mutableStateOf(null)
    var loadingContactProfile: Boolean by mutableStateOf(false)
    var contactProfileError: String? by mutableStateOf(null)
    var contactProfileRequestId: Int = 0
    var contactsState: List<UnifiedContactSummary>? by mutableStateOf(null)
    var messages: List<ChatMessage> by mutableStateOf(emptyList())
    var pinnedMessages: List<MessagePinDto> by mutableStateOf(emptyList())
    var pinnedMessageCount: Int? by mutableStateOf(null)
    var floreGroupPinAccess: FloreGroupPinAccessDto? by mutableStateOf(null)
    var updatingMessagePinIds: Set<String> by mutableStateOf(emptySet())
    var pinnedJumpMessageId: String? by mutableStateOf(null)
    var pinnedJumpRequest: Long by mutableStateOf(0L)
    var pinnedJumpHistoryNotice: String? by mutableStateOf(null)
    var messageDraft: String by mutableStateOf("")
    var composerEmptyHintVisible: Boolean by mutableStateOf(false)
    /**
     * mutableMapOf gives a LinkedHashMap. It is not snapshot state and not thread-safe, so
     * in-place puts do not recompose and must stay on one thread.
     */
    val draftsByChatId: MutableMap<String, String> = mutableMapOf()
    var lastDraftChatId: String? = null
    var lastLoadedChatId: String? = null
    val conversationMessageCache: ConversationMessageCache = ConversationMessageCache()
    /**
     * An AtomicInteger, so increments and reads stay consistent even when they happen on different
     * threads.
     */
    val messagesLoadGeneration: AtomicInteger = AtomicInteger(0)

    // chatId whose messages last loaded successfully.
    @Volatile
    var loadSucceededChatId: String? = null

    /**
     * Nullable function hooks. Null means no implementation is installed, so every call site must
     * handle the null case.
     */
    var conversationMessagesFetcher: ((AuthConfig, ChatSummary) -> List<ChatMessage>)? = null
    var conversationPageFetcher: ((AuthConfig, ChatSummary, String) -> ConversationPage)? = null
    var chatContentGeneration: Int by mutableStateOf(0)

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
    val mediaViewerDecodeCache: MediaViewerDecodeCache = MediaViewerDecodeCache()
    var mediaViewer: MediaViewerState? by mutableStateOf(null)
    var mediaViewerCloseJob: Job? = null
    var mediaViewerIngestJob: Job? = null

    var textSendHttp: ((AuthConfig, String, String) -> SendEnqueueResult)? = null
    var forwardSession: ForwardSessionState? by mutableStateOf(null)
    /**
     * This is a plain counter, unlike the snapshot-backed forwardSession. Incrementing it has no
     * effect on the UI.
     */
    var forwardRequestGeneration: Int = 0
    var forwardPoster: ((AuthConfig, ForwardPostBody) -> ForwardHttpOutcome)? = null
    var forwardTargetLoader: ((AuthConfig) -> List<ForwardTargetOption>)? = null
    var forwardEligibilityLoader: ((AuthConfig, String) -> ForwardEligibilityDto)? = null
    var forwardAiStatusLoader: ((AuthConfig, ForwardTargetResultDto) -> ForwardAiStatus)? = null
    /**
     * Both the poll interval and the poll budget default to 0 ms until they are assigned.
     */
    var forwardPollIntervalMs: Long = 0L
    var forwardPollBudgetMs: Long = 0L

    var serverLogoutHttp: ((AuthConfig) -> Unit)? = null

    // Per-chat text-send mailboxes, keyed by chat id.
    val textSendMailboxByChat: ConcurrentHashMap<String, DesktopTextSendMailbox> = ConcurrentHashMap()

    // Ask AI document lifecycle state.
    var assistantDocument: DocumentState by mutableStateOf(DocumentState.OFFERED)

    // True while an Ask AI request is in flight.
    var askAiBusy: Boolean by mutableStateOf(false)

    // Ask AI request sequence number.
    var askAiSeq: Int = 0

    var askAiPostJson: ((AuthConfig, String, String, Int) -> HttpJsonReply)? = null
    var askAiGetJson: ((AuthConfig, String, Int) -> HttpJsonReply)? = null

    var askAiContactsFetcher: ((AuthConfig) -> List<FloreContactSummary>)? = null

    var askAiClearJob: Job? = null

    var askOps: AskPendingOps by mutableStateOf(AskPendingOps())
    var docQaBusyK: Set<String> by mutableStateOf(emptySet())
    var askQaPendingLimitMs: Long = 0L
    /**
     * Defaults to the wall clock in milliseconds. It is a var so that another time source can be
     * substituted.
     */
    var askQaNowMs: () -> Long = { System.currentTimeMillis() }
    /**
     * Defaults to kotlinx.coroutines delay, which suspends and is cancelled along with its
     * coroutine.
     */
    var askQaDelay: suspend (Long) -> Unit = { delay(it) }
    var chatCategoriesFetcher: ((AuthConfig, String) -> ChatCategoriesResult)? = null
    var categoriesListFetcher: ((AuthConfig, String) -> List<CategorySummary>)? = null
    var categoryChatsFetcher: ((AuthConfig, String) -> ChatCollection)? = null
    var chatCategoriesUpdater: ((AuthConfig, String, Set<String>) -> Set<String>)? = null
    var inboxPagesFetcher: ((AuthConfig, Int, Boolean) -> InboxPage)? = null
    /**
     * Same default and cancellation behaviour as askQaDelay.
     */
    var chatListPollDelay: suspend (Long) -> Unit = { delay(it) }
    /**
     * A plain LinkedHashMap, like draftsByChatId. Mutating it triggers no recomposition and it is
     * not safe for concurrent use.
     */
    val pinnedStateByChatId: MutableMap<String, PinnedBannerSnapshot> = mutableMapOf()
    var replyCandidates: List<String> by mutableStateOf(emptyList())
    var selectedCandidateDraft: String? by mutableStateOf(null)
    var candidateIntentText: String by mutableStateOf("")
    var composerFocusRequest: Int by mutableStateOf(0)
    var generatingReplies: Boolean by mutableStateOf(false)
    var signedInEmail: String? by mutableStateOf(null)
    var sessionEpoch: Int by mutableStateOf(0)
    var categoryFilterRequestId: Int = 0
    var voiceRecordingChatId: String? = null
    /**
     * A plain map as well, so edits here do not recompose, unlike conversationMigration.
     */
    val conversationMigrationDrafts: MutableMap<String, ConversationMigrationUiState> = mutableMapOf()
}
