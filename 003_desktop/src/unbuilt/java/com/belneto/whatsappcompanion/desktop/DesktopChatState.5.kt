package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belneto.whatsappcompanion.AiChannelAvailability
import com.belneto.whatsappcompanion.AiChannelBot
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.ImportChatsResult
import com.belneto.whatsappcompanion.ImportableChat

// Holds the compose-observed state of a selected chat: the router state, the message
// raw-id sets used for read/sent ticks, the last-fetched message timestamp, and the
// reaction overlay / chat-preferences / contact-detail / AI-channel / managed-chat /
// import-wizard slices.
internal class DesktopChatState(
    chatId: String,
    activeChatId: String,
    floraApplicationId: String,
    floraAccountJid: String? = null,
) {
    /**
     * The router receives both the selected and the active chat id, which need not be equal.
     */
    val router = ChatMessageRouter(
        selectedChatId = chatId,
        activeChatId = activeChatId,
        floraApplicationId = floraApplicationId,
        floraAccountJid = floraAccountJid,
    )

    // Raw ids of the loaded messages.
    val messageRawIds = mutableSetOf<String>()

    // Ids marked read.
    val read = mutableSetOf<String>()
    // Outgoing ids the server has confirmed.
    val sent = mutableSetOf<String>()
    // Newest WhatsApp timestamp fetched so far.
    var newestWhatsAppTimestamp by mutableStateOf<Long?>(null)

    // Active chat's reactions
    val reactions = DesktopReactionOverlayState(selectedChatId = chatId, activeChatId = activeChatId)

    // Cached chat-preferences state.
    val chatPreferencesState = DesktopChatPreferencesState(chatId)

    /**
     * Like the reaction overlay, this is built from both the selected and the active chat id.
     */
    val effect = DesktopChatEffectState(chatId = chatId, activeChatId = activeChatId)

    /**
     * Per-action busy flags, all false until an update starts. Each one is Compose state, so
     * setting it recomposes its readers.
     */
    var updatingMuted by mutableStateOf(false)
    var updatingPinned by mutableStateOf(false)
    var updatingBlocked by mutableStateOf(false)
    var deletingChat by mutableStateOf(false)
    var updatingShareReadTyping by mutableStateOf(false)
    var updatingDisappearingMessages by mutableStateOf(false)
    var clearingChat by mutableStateOf(false)
    var updatingGender by mutableStateOf(false)

    // Tone selected for the chat.
    var chatTone by mutableStateOf<String?>(null)
    /**
     * Busy flag for tone changes, kept separate from chatTone itself.
     */
    var updatingTone by mutableStateOf(false)
    /**
     * Plain fields, not Compose state, so changing this or chatToneRequestId never triggers
     * recomposition.
     */
    internal var chatToneChatId: String? = null
    // Revision counter for tone requests.
    internal var chatToneRequestId = 0

    // Chat/contact name editing state
    var updatingContactRemark by mutableStateOf(false)
    /**
     * Keyed by activeChatId, whereas the preferences state above is keyed by the selected chatId.
     */
    val contactRemark = DesktopContactRemarkState(activeChatId)
    var reportingContact by mutableStateOf(false)

    // AI-bot-channel state
    // The raw per-account availability gate state.
    var aiChannelAvailability by mutableStateOf<AiChannelAvailability>(AiChannelAvailability.Loading)
    // AI bots offered for the chat.
    var aiChannelBots by mutableStateOf<List<AiChannelBot>>(emptyList())
    // Chat ids that currently have an AI bot chatroom.
    var aiChannelBotChatIds by mutableStateOf<Set<String>>(emptySet())
    var loadingAiChannel by mutableStateOf(false)
    // True while an AI bot chatroom is being created.
    var creatingAiBot by mutableStateOf(false)
    // Last AI-channel error, if any.
    var aiChannelError by mutableStateOf<String?>(null)

    // Chats that already have an AI bot chatroom.
    var managedChats by mutableStateOf<List<ChatSummary>>(emptyList())
    /**
     * Loading flag and error for the managedChats list.
     */
    var loadingManagedChats by mutableStateOf(false)
    var managedChatsError by mutableStateOf<String?>(null)

    // Managed chat ids with an update in flight.
    var updatingManagedChatIds by mutableStateOf<Set<String>>(emptySet())

    // History-import state
    // Chats offered as rows in the import wizard.
    var importableChats by mutableStateOf<List<ImportableChat>>(emptyList())
    /**
     * Loading flag for importableChats, separate from the importing flag below.
     */
    var loadingImportable by mutableStateOf(false)

    // Submitting an import session
    var importing by mutableStateOf(false)

    // Result of the last import.
    var importResult by mutableStateOf<ImportChatsResult?>(null)

    // Last import error, if any.
    var importHistoryError by mutableStateOf<String?>(null)

    // Session id of the open chat's import.
    internal var importHistorySessionId: String? = null

    // History-import wizard state
    var importWizardOpen by mutableStateOf(false)
    /**
     * Starts from a default ImportWizardState, and observers are notified only when this property
     * is reassigned.
     */
    var importWizardState by mutableStateOf(ImportWizardState())
    /**
     * Error shown by the wizard, separate from importHistoryError.
     */
    var importWizardError by mutableStateOf<String?>(null)

    // The final outcome of the wizard, if any.
    var importWizardOutcome by mutableStateOf<ImportWizardOutcome?>(null)
}
