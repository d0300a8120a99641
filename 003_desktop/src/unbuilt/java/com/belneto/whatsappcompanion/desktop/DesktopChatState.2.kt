package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belneto.whatsappcompanion.AiChannelAvailability
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Holds the desktop chat screen's UI state. Fields declared with mutableStateOf are Compose
 * snapshot state: reading one during composition subscribes to it, and only assigning a new value
 * recomposes its readers. Collections are therefore held as read-only types and must be replaced
 * whole, never mutated. The plain maps and vars in this class are not observed at all. `scope`
 * belongs to the caller, and cancelling it cancels anything launched in it.
 */
internal class DesktopChatState(
    internal val scope: CoroutineScope,
) {
    private var status by mutableStateOf("")
    private var loginWaitingForBrowser by mutableStateOf(false)
    private var loginWaitStartedAtMillis by mutableStateOf(0L)
    private var loginError by mutableStateOf<Throwable?>(null)
    private var emailOtpSent by mutableStateOf(false)
    private var qrLogin by mutableStateOf<QrLoginState?>(null)
    private var loadingChats by mutableStateOf(false)
    private var loadingMoreChats by mutableStateOf(false)
    private var loadingMessages by mutableStateOf(false)
    private var updatingChatPreferences by mutableStateOf(false)
    private var accountPreferences by mutableStateOf<com.belneto.whatsappcompanion.data.AccountPreferences?>(null)
    private var updatingAccountPreferences by mutableStateOf(false)
    private var accountSettingsVisible by mutableStateOf(false)
    private var accountSessions by mutableStateOf<List<AccountSession>>(emptyList())
    private var loadingAccountSessions by mutableStateOf(false)
    private var accountSessionsError by mutableStateOf<Throwable?>(null)
    /**
     * Account ids with an operation in flight. Add or remove an id by assigning a new set (for
     * example `ids + id`); the read-only Set type allows only replacement, and replacement is what
     * recomposes.
     */
    private var disconnectingAccountIds by mutableStateOf<Set<Int>>(emptySet())
    private var deletingHistoryAccountIds by mutableStateOf<Set<Int>>(emptySet())

    // Session ids that currently hold a staging backup awaiting adoption.
    private var sessionsWithStaging by mutableStateOf<Set<Int>>(emptySet())

    // Adopt-staging preview, error and in-flight state.
    private var adoptStagingResult by mutableStateOf<StagingBackupResult?>(null)
    private var adoptStagingError by mutableStateOf<Throwable?>(null)
    private var adoptStagingBusy by mutableStateOf(false)

    // Add-account flow: the session currently being logged in, the login step,
    // and the in-flight/error flags for the active step.
    private var telegramLoginSessionId by mutableStateOf<Int?>(null)
    private var telegramLoginStep by mutableStateOf(TelegramLoginStep.Phone)
    private var telegramLoginBusy by mutableStateOf(false)
    private var telegramLoginError by mutableStateOf<Throwable?>(null)

    // WhatsApp add-account pairing: the pairing flow, the session it runs against,
    // whether that session was created by this flow, and the pairing code with its expiry.
    private val whatsappPairingFlow = WhatsAppPairingFlow()
    private var whatsappPairingSessionId by mutableStateOf<Int?>(null)
    private var whatsappPairingCreatesSession by mutableStateOf(false)
    private var whatsappPairingCode by mutableStateOf<String?>(null)
    private var whatsappPairingExpiresAt by mutableStateOf<Double?>(null)
    private var conversationMigration by mutableStateOf<ConversationMigrationStatus?>(null)
    private var migrationInvite by mutableStateOf<ConversationMigrationInviteHandle?>(null)
    // Message ids with a translation fetch in flight.
    private var retranslatingMessageIds by mutableStateOf<Set<String>>(emptySet())
    private var sendingMessage by mutableStateOf(false)
    private var recordingVoice by mutableStateOf(false)
    private var preparingVoice by mutableStateOf(false)
    private var authConfig by mutableStateOf<AuthConfig?>(null)
    private var chats by mutableStateOf<List<ContactSummary>>(emptyList())

    // More chat pages may be available beyond what is loaded.
    private var chatsMayHaveMore by mutableStateOf(false)

    // How many older chat pages have been loaded, and whether loading stopped
    // before the end of the list.
    private var chatsPagesLoaded by mutableStateOf(0)
    private var chatsStalled by mutableStateOf(false)

    private var selectedChat by mutableStateOf<ContactSummary?>(null)

    // Whether the chat list includes taken-over chats.
    private var showTakeoverChats by mutableStateOf(false)

    // Conversation categories, the active category filter and the chat ids it
    // resolves to (null = not fetched yet).
    private var categories by mutableStateOf<List<ConversationCategory>>(emptyList())
    private var selectedCategoryId by mutableStateOf<String?>(null)
    /**
     * Keep null and empty apart: null means the ids for selectedCategoryId have not been fetched
     * yet, while an empty set means the category resolved to no chats.
     */
    private var categoryChatIds by mutableStateOf<Set<String>?>(null)
    private var chatCategoryIds by mutableStateOf<Set<String>>(emptySet())
    private var chatCategoriesUnavailableChatIds by mutableStateOf<Set<String>>(emptySet())
    private var chatCategoriesLoading by mutableStateOf(false)
    private var updatingChatCategories by mutableStateOf(false)
    // Per-chat "AI remembers this" flag.
    private var assistantMemoryEnabled by mutableStateOf(false)
    private var updatingRemember by mutableStateOf(false)
    private var updatingMuted by mutableStateOf(false)
    private var updatingPinned by mutableStateOf(false)

    // In-flight guard for block/unblock.
    private var updatingBlocked by mutableStateOf(false)

    private var deletingChat by mutableStateOf(false)

    // In-flight guard for the per-chat "Share read status & typing" toggle.
    private var updatingShareReadTyping by mutableStateOf(false)

    // In-flight guard for the per-chat disappearing-message timer.
    private var updatingDisappearingMessages by mutableStateOf(false)

    // In-flight guard for clearing the chat.
    private var clearingChat by mutableStateOf(false)

    // In-flight guard for per-chat gender labelling.
    private var updatingGender by mutableStateOf(false)

    // Per-chat reply tone and its in-flight guard.
    private var chatTone by mutableStateOf<String?>(null)
    private var updatingTone by mutableStateOf(false)

    // In-flight guard for the per-chat contact remark.
    private var updatingContactRemark by mutableStateOf(false)
    private var reportingContact by mutableStateOf(false)

    // AI Channel support-bot section in the account settings.
    private var aiChannelAvailability by mutableStateOf(AiChannelAvailability.Unknown)
    private var aiChannelBots by mutableStateOf<List<AiSupportBotSummary>>(emptyList())
    private var aiChannelBotChatIds by mutableStateOf<Set<String>>(emptySet())
    private var loadingAiChannel by mutableStateOf(false)
    private var creatingAiBot by mutableStateOf(false)
    private var aiChannelError by mutableStateOf<String?>(null)

    // Contact-browsing state: managed chats and their load state.
    private var managedChats by mutableStateOf<List<ContactSummary>>(emptyList())
    private var loadingManagedChats by mutableStateOf(false)

    // Error text from the last failed managed-chats load.
    private var managedChatsError by mutableStateOf<String?>(null)

    /**
     * Chat ids with an update in flight. Assign a new set to change it, as with the other id sets
     * here.
     */
    private var updatingManagedChatIds by mutableStateOf<Set<String>>(emptySet())
    private var importableChats by mutableStateOf<List<ContactSummary>>(emptyList())
    private var loadingImportable by mutableStateOf(false)
    private var importing by mutableStateOf(false)
    private var importResult by mutableStateOf<ImportExistingChatsResult?>(null)

    // Error text from a failed import of existing chats, kept apart from importResult.
    private var importHistoryError by mutableStateOf<String?>(null)

    // Import wizard state.
    private var importWizardOpen by mutableStateOf(false)
    private var importWizardState by mutableStateOf(ImportWizardState())
    private var importWizardError by mutableStateOf<String?>(null)
    private var importWizardOutcome by mutableStateOf<ImportWizardOutcome?>(null)

    // Telegram Desktop export import wizard: export directory, chosen chat,
    // self sender id, target account and upload state.
    private var telegramImportWizardOpen by mutableStateOf(false)
    private var telegramImportStep by mutableStateOf(TelegramImportWizardStep.PickDirectory)
    private var telegramImportDir by mutableStateOf<File?>(null)
    private var telegramImportParsing by mutableStateOf(false)
    private var telegramImportParseError by mutableStateOf<String?>(null)
    private var telegramImportChat by mutableStateOf<TelegramImportedChat?>(null)
    private var telegramImportSelfFromId by mutableStateOf<String?>(null)
    // Target account session for the import; null = default session.
    private var telegramImportTargetSessionId by mutableStateOf<Int?>(null)
    private var telegramImportUploading by mutableStateOf(false)
    private var telegramImportError by mutableStateOf<String?>(null)
    // Quota-limit failure of the import, shown apart from other errors.
    private var telegramImportQuotaError by mutableStateOf<TelegramImportQuotaError?>(null)
    private var telegramImportResult by mutableStateOf<TelegramImportUploadResult?>(null)

    // FCA import wizard state.
    private var fcaImportWizardOpen by mutableStateOf(false)
    private var fcaImportStep by mutableStateOf(FcaImportWizardStep.PickFiles)
    private var fcaImportFileNames by mutableStateOf<List<String>>(emptyList())
    private var fcaImportOpening by mutableStateOf(false)
    private var fcaImportError by mutableStateOf<String?>(null)
    /**
     * Shares TelegramImportUploadResult with the Telegram import wizard, so both wizards report
     * results in the same type.
     */
    private var fcaImportResult by mutableStateOf<TelegramImportUploadResult?>(null)
    /**
     * Plain field, not snapshot state: assigning it does not recompose, so anything the UI must
     * show about the chosen files has to come from an observable field such as fcaImportFileNames.
     */
    private var fcaImportFiles: List<FcaImportFile> = emptyList()

    // Contact-info profile panel.
    private var contactProfile by mutableStateOf<ProfessionalContactProfile?>(null)
    private var loadingContactProfile by mutableStateOf(false)
    private var contactProfileError by mutableStateOf<String?>(null)

    // Which body the contacts panel renders.
    private var contactsState by mutableStateOf<DesktopContactsState>(DesktopContactsState.Idle)
    private var messages by mutableStateOf<List<MessageSummary>>(emptyList())
    private var pinnedMessages by mutableStateOf<List<MessageSummary>>(emptyList())

    // Total pinned message count for the selected chat, kept apart from the
    // pinned preview list.
    private var pinnedMessageCount by mutableStateOf(0)

    // Flore group pin capability for the selected chat.
    private var floreGroupPinAccess by mutableStateOf<com.belneto.whatsappcompanion.FloreGroupPinAccess?>(null)

    // Message ids with a pin change in flight.
    private var updatingMessagePinIds by mutableStateOf<Set<String>>(emptySet())

    // Target of the current pinned-message jump (null = latest), plus a request
    // counter so repeated jumps to the same target still fire.
    private var pinnedJumpMessageId by mutableStateOf<String?>(null)
    /**
     * Under the default structural policy, assigning an equal value does not notify readers, so
     * each request must change the number (for example 3 -> 4) even when the target id is the
     * same.
     */
    private var pinnedJumpRequest by mutableStateOf(0)

    // One-shot notice when the requested pinned message is outside the loaded messages.
    private var pinnedJumpHistoryNotice by mutableStateOf<String?>(null)
    private var messageDraft by mutableStateOf("")
    private var composerEmptyHintVisible by mutableStateOf(false)

    // Per-chat composer drafts for chats other than the open one; `messageDraft`
    // holds the open chat's text.
    private val draftsByChatId = mutableMapOf<String, String>()

    /**
     * Cache of conversation transcripts so revisited chats render without reloading.
     */
    private val conversationMessageCache = ConversationMessageCache()

    /**
     * Generation counter for message loads.
     */
    private val messagesLoadGeneration = AtomicInteger(0)

    /**
     * Bumped when a chat's contents are committed; keys the conversation transition.
     */
    private var chatContentGeneration by mutableStateOf(0)

    /**
     * Bounded cache of decoded image-attachment bitmaps.
     */
    private val mediaViewerDecodeCache = MediaViewerDecodeCache()
    private var mediaViewer by mutableStateOf(MediaViewerUi())
    private var forwardSession by mutableStateOf<ForwardSessionUi?>(null)
    /** Forward-state poll interval and total polling budget. */
    private val forwardPollIntervalMs = 3000L
    /**
     * Unlike the interval, this can be reassigned. At a 3000 ms interval, the 120 000 ms budget
     * covers about 40 polls.
     */
    private var forwardPollBudgetMs = 120_000L

    /**
     * Per-chat FIFO queue of pending text sends.
     */
    private val textSendMailboxByChat = ConcurrentHashMap<String, TextSendMailbox>()

    // Ask-AI: the open document, the send guard, per-question state and the busy doc-QA chat.
    private var assistantDocument by mutableStateOf<AssistantAttachment?>(null)
    private var askAiBusy by mutableStateOf(false)
    /**
     * Per-question Ask-AI state. Change an entry by assigning a new map (for example `askOps +
     * (key to state)`) so readers recompose.
     */
    private var askOps by mutableStateOf<Map<String, AskAiPerQuestionState>>(emptyMap())
    private var docQaBusyK by mutableStateOf<DocQaChatKind?>(null)

    // Ask-AI pending-answer time limit.
    private val askQaPendingLimitMs = 120_000L

    // Injectable epoch-ms clock for the Ask-AI time window.
    private var askQaNowMs: () -> Long = { System.currentTimeMillis() }

    // Injectable Ask-AI poll sleep.
    private var askQaDelay: suspend (Long) -> Unit = { delay(it) }

    // Injectable chat-list poll sleep.
    private var chatListPollDelay: suspend (Long) -> Unit = { delay(it) }

    /**
     * true = pinned, false = explicitly unpinned, absent = unknown.
     */
    private val pinnedStateByChatId = mutableMapOf<String, Boolean>()
    // Smart-reply candidates, the chosen draft and its intent text.
    private var replyCandidates by mutableStateOf<ReplyCandidateResult?>(null)
    private var selectedCandidateDraft by mutableStateOf<String?>(null)
    private var candidateIntentText by mutableStateOf<String?>(null)

    // Counter that requests composer focus; each bump is a new request.
    private var composerFocusRequest by mutableStateOf(0)

    private var generatingReplies by mutableStateOf(false)
    private var signedInEmail by mutableStateOf<String?>(null)

    // Bumped when the active account changes.
    private var sessionEpoch by mutableStateOf(0)

    // Unsent conversation-migration drafts.
    private val conversationMigrationDrafts = mutableMapOf<String, String?>()

}
