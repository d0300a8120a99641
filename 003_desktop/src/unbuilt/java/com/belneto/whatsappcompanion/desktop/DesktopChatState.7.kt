/*
 * Holds the per-window chat UI state of the desktop client in one object. Values the UI must react
 * to (pinned-jump counter and notice, composer text and hint, content generation, media viewer,
 * forward modal) sit in Compose `mutableStateOf` holders behind plain properties, so reads during
 * composition subscribe to later writes. Nullable function-typed fields hold fetch, HTTP, media
 * and output operations that callers plug in; null means none is installed. Fields that other
 * threads may touch use `AtomicInteger`, `@Volatile` or `ConcurrentHashMap`.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.ForwardHttpOutcome
import com.belneto.whatsappcompanion.ForwardPostBody
import com.belneto.whatsappcompanion.SendEnqueueResult
import java.awt.Window
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job

class DesktopChatState {
    /** Per-chat drafts; switching chats restores text. */
    internal val draftsByChatId: MutableMap<String, String> = mutableStateMapOf()
    /**
     * Plain field rather than snapshot state, so writing it never triggers recomposition.
     */
    internal var lastDraftChatId: String? = null
    private val pinnedJumpRequestState: MutableState<Int> = mutableStateOf(0)
    private val pinnedJumpHistoryNoticeState: MutableState<PinnedJumpHistoryNotice?> = mutableStateOf(null)

    /** Counter of requested jumps to a pinned message. */
    var pinnedJumpRequest: Int
        get() = pinnedJumpRequestState.value
        set(value) {
            // `mutableStateOf` uses structural equality by default, so writing the same number
            // again notifies no readers; only a changed value counts as a new request.
            pinnedJumpRequestState.value = value
        }

    /** Notice shown when a pinned-message jump could not locate its target in history. */
    var pinnedJumpHistoryNotice: PinnedJumpHistoryNotice?
        get() = pinnedJumpHistoryNoticeState.value
        set(notice) {
            pinnedJumpHistoryNoticeState.value = notice
        }

    /**
     * Starts as an empty string, so the composer opens blank until a draft is assigned.
     */
    private val messageDraftState: MutableState<String> = mutableStateOf("")

    /** Text bound to the composer. */
    var messageDraft: String
        get() = messageDraftState.value
        set(s) { messageDraftState.value = s }

    private val composerEmptyHintVisibleState: MutableState<Boolean> = mutableStateOf(false)

    /** Whether the composer shows the empty-message hint. */
    var composerEmptyHintVisible: Boolean
        get() = composerEmptyHintVisibleState.value
        set(v) { composerEmptyHintVisibleState.value = v }

    /**
     * Plain field like `lastDraftChatId`, invisible to Compose observers.
     */
    internal var lastLoadedChatId: String? = null
    private val chatContentGenerationState: MutableState<Int> = mutableStateOf(0)

    /** Generation counter for the message list content. */
    var chatContentGeneration: Int
        get() = chatContentGenerationState.value
        set(v) {
            chatContentGenerationState.value = v
        }
    internal val conversationMessageCache = ConversationMessageCache()
    /**
     * Separate from `chatContentGeneration`: an atomic counter that can be incremented and read
     * from any thread without locking, starting at 0.
     */
    internal val messagesLoadGeneration = AtomicInteger(0)
    /**
     * Volatile so a write from one thread is seen by reads on other threads without
     * synchronization.
     */
    @Volatile
    internal var loadSucceededChatId: String? = null

    /**
     * These hooks stay null until assigned, so a caller must check for null before invoking them.
     */
    internal var conversationMessagesFetcher: ((AuthConfig, ChatSummary) -> List<ChatMessage>)? = null
    internal var conversationPageFetcher: ((AuthConfig, ChatSummary, String) -> ConversationPage)? = null
    internal var mediaServerChecker: ((AuthConfig, ChatMessage) -> MediaServerCheck)? = null
    internal var mediaLocalCopyDeleter: ((ChatMessage) -> Unit)? = null
    internal var mediaViewerFetchOriginal: ((ChatMessage) -> ByteArray)? = null
    internal var mediaViewerLocalOriginal: ((ChatMessage) -> ByteArray)? = null
    internal var mediaViewerDownloadOriginal: ((ChatMessage) -> ByteArray)? = null
    internal var mediaSaveSink: ((ChatMessage, ByteArray, String) -> Unit)? = null
    internal var mediaPrintSink: ((ChatMessage, BufferedImage) -> Unit)? = null
    internal var mediaClipboardSink: ((Transferable) -> Unit)? = null
    internal var mediaViewerAwtWindow: Window? = null
    internal var mediaEditorConfirmDiscard: (() -> Boolean)? = null
    internal var mediaEditorEncoder: ((BufferedImage, Float) -> EncodedImage)? = null
    /**
     * Suspend lambda, so it can only be invoked from a coroutine or another suspend function.
     */
    internal var mediaEditorBeforeOutput: (suspend () -> Unit)? = null
    internal var mediaEditorAwtWindow: Window? = null

    /**
     * Starts as `MediaViewerUi.Closed`, so no overlay shows until a caller assigns another state.
     */
    private val mediaViewerState = mutableStateOf<MediaViewerUi>(MediaViewerUi.Closed)

    /** Reactive state of the fullscreen preview (Closed = no overlay). */
    var mediaViewer: MediaViewerUi
        get() = mediaViewerState.value
        set(v) { mediaViewerState.value = v }

    internal val mediaViewerDecodeCache = MediaViewerDecodeCache()

    /**
     * Holding the `Job` handles lets them be cancelled later; null means no job is stored.
     */
    internal var mediaViewerCloseJob: Job? = null
    internal var mediaViewerIngestJob: Job? = null
    private val forwardSessionState = mutableStateOf<DesktopForwardSession?>(null)

    /** Модалка пересылки; null = закрыта. */
    var forwardSession: DesktopForwardSession?
        get() = forwardSessionState.value
        set(v) { forwardSessionState.value = v }

    internal var textSendHttp: ((AuthConfig, String, String) -> SendEnqueueResult)? = null
    /**
     * Plain `Int`, neither atomic nor snapshot state, so it needs no Compose observer.
     */
    internal var forwardRequestGeneration: Int = 0
    internal var forwardPoster: ((AuthConfig, ForwardPostBody) -> ForwardHttpOutcome)? = null
    internal var forwardTargetLoader: ((AuthConfig) -> List<ForwardTargetOption>)? = null
    internal var forwardEligibilityLoader: ((AuthConfig, String) -> com.belneto.whatsappcompanion.ForwardEligibilityDto)? = null
    internal var forwardAiStatusLoader: ((AuthConfig, com.belneto.whatsappcompanion.ForwardTargetResultDto) -> com.belneto.whatsappcompanion.ForwardAiStatus)? = null
    /**
     * Both values are in milliseconds: with the defaults, the 240 000 ms budget spans 240 000 / 3
     * 000 = 80 poll intervals.
     */
    internal var forwardPollIntervalMs: Long = 3_000L
    internal var forwardPollBudgetMs: Long = 240_000L
    internal var serverLogoutHttp: ((AuthConfig) -> Unit)? = null
    /**
     * Keyed by chat id so each chat keeps its own mailbox. `ConcurrentHashMap` allows access from
     * several threads but rejects null keys and values.
     */
    internal val textSendMailboxByChat = ConcurrentHashMap<String, DesktopTextSendMailbox>()
}
