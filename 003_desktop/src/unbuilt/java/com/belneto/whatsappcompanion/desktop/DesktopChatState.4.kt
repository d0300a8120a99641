/*
 * Holds the desktop chat screen's state, mostly as Compose snapshot state, so UI that reads these
 * properties recomposes when a value is assigned. It covers pairing, conversation migration,
 * sending and voice flags, auth config, the paged inbox list, selection, categories and memory
 * controls. The inbox list and its paging fields are read-only outside the class and are written
 * only through setChats, clearChats, mapChats, removeChats and mutateChats, which each assign a
 * new list. The pairing phone digits, operation id and job are plain fields, so changing them does
 * not trigger recomposition.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.CategorySummary
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.InboxPage
import kotlinx.coroutines.Job

internal class DesktopChatState {
    private val whatsappPairingSessionIdState = mutableStateOf<String?>(null)
    var whatsappPairingSessionId: String? by whatsappPairingSessionIdState
    private val whatsappPairingCreatesSessionState = mutableStateOf(false)
    var whatsappPairingCreatesSession: Boolean by whatsappPairingCreatesSessionState
    private val whatsappPairingCodeState = mutableStateOf<String?>(null)
    var whatsappPairingCode: String? by whatsappPairingCodeState
    private val whatsappPairingExpiresAtState = mutableStateOf<String?>(null)
    var whatsappPairingExpiresAt: String? by whatsappPairingExpiresAtState
    /**
     * Plain vars, not snapshot state: UI reading them is not notified when they change.
     */
    internal var whatsappPairingPhoneDigits: String? = null
    internal var whatsappPairingOperationId = 0
    internal var whatsappPairingJob: Job? = null

    private val conversationMigrationState =
        mutableStateOf<ConversationMigrationUiState?>(null)
    var conversationMigration: ConversationMigrationUiState?
        by conversationMigrationState
    private val migrationInviteState =
        mutableStateOf<MigrationInviteUiState?>(null)
    var migrationInvite: MigrationInviteUiState? by migrationInviteState
    /**
     * Only assigning a new set is observed, so add or remove an id by building a new set rather
     * than casting and mutating this one.
     */
    private val retranslatingMessageIdsState = mutableStateOf<Set<String>>(emptySet())
    var retranslatingMessageIds: Set<String> by retranslatingMessageIdsState
    private val sendingMessageState = mutableStateOf(false)
    var sendingMessage: Boolean by sendingMessageState
    private val recordingVoiceState = mutableStateOf(false)
    var recordingVoice: Boolean by recordingVoiceState
    private val preparingVoiceState = mutableStateOf(false)
    var preparingVoice: Boolean by preparingVoiceState
    private val authConfigState = mutableStateOf<AuthConfig?>(null)
    var authConfig: AuthConfig? by authConfigState
    private val chatsState = mutableStateOf<List<ChatSummary>>(emptyList())
    /**
     * Read-only here; all writes go through the chat functions at the bottom of the class.
     */
    val chats: List<ChatSummary>
        get() = chatsState.value
    private val chatsMayHaveMoreState = mutableStateOf(false)
    val chatsMayHaveMore: Boolean
        get() = chatsMayHaveMoreState.value
    /**
     * Starts at 0, is taken from page.pagesFetched by setChats and is reset to 0 by clearChats.
     */
    private val chatsPagesLoadedState = mutableStateOf(0)
    val chatsPagesLoaded: Int
        get() = chatsPagesLoadedState.value
    private val chatsStalledState = mutableStateOf(false)
    val chatsStalled: Boolean
        get() = chatsStalledState.value
    private val selectedChatState = mutableStateOf<ChatSummary?>(null)
    var selectedChat: ChatSummary? by selectedChatState
    private val showTakeoverChatsState = mutableStateOf(false)
    var showTakeoverChats: Boolean by showTakeoverChatsState
    private val categoriesState = mutableStateOf<List<CategorySummary>>(emptyList())
    var categories: List<CategorySummary> by categoriesState
    private val selectedCategoryIdState = mutableStateOf<String?>(null)
    var selectedCategoryId: String? by selectedCategoryIdState
    private val categoryChatIdsState = mutableStateOf<CategoryChatIds?>(null)
    var categoryChatIds: CategoryChatIds? by categoryChatIdsState
    private val chatCategoryIdsState = mutableStateOf<Set<String>>(emptySet())
    var chatCategoryIds: Set<String> by chatCategoryIdsState
    // Chat IDs whose category assignments are unavailable.
    private val chatCategoriesUnavailableChatIdsState = mutableStateOf<Set<String>>(emptySet())
    var chatCategoriesUnavailableChatIds: Set<String> by chatCategoriesUnavailableChatIdsState
    private val chatCategoriesLoadingState = mutableStateOf(false)
    var chatCategoriesLoading: Boolean by chatCategoriesLoadingState
    private val updatingChatCategoriesState = mutableStateOf(false)
    var updatingChatCategories: Boolean by updatingChatCategoriesState

    // Account-level memory controls.
    private val assistantMemoryEnabledState = mutableStateOf(true)
    var assistantMemoryEnabled: Boolean by assistantMemoryEnabledState
    private val updatingRememberState = mutableStateOf(false)
    var updatingRemember: Boolean by updatingRememberState
    private val updatingMutedState = mutableStateOf(false)
    /**
     * Exposed read-only: the backing state is private.
     */
    val updatingMuted: Boolean get() = updatingMutedState.value

    /**
     * Copies one page into all four list fields as separate state writes; for a page with 3 items,
     * mayHaveMore true, pagesFetched 2 and stalled false, chats holds those 3 items and
     * chatsPagesLoaded becomes 2.
     */
    fun setChats(page: InboxPage) {
        chatsState.value = page.items
        chatsMayHaveMoreState.value = page.mayHaveMore
        chatsPagesLoadedState.value = page.pagesFetched
        chatsStalledState.value = page.stalled
    }

    /**
     * Restores every list field to its initial value: empty list, false, 0 and false.
     */
    fun clearChats() {
        chatsState.value = emptyList()
        chatsMayHaveMoreState.value = false
        chatsPagesLoadedState.value = 0
        chatsStalledState.value = false
    }

    /**
     * Builds a new list from the current chats so the assignment is observed; an empty list stays
     * empty and the paging fields are left unchanged.
     */
    fun mapChats(transform: (ChatSummary) -> ChatSummary) {
        chatsState.value = chats.map(transform)
    }

    /**
     * Keeps only the chats for which predicate returns false; if it matches nothing, the same
     * contents are reassigned.
     */
    fun removeChats(predicate: (ChatSummary) -> Boolean) {
        chatsState.value = chats.filterNot(predicate)
    }

    /**
     * The transform receives the current list and its result replaces the whole list, while the
     * paging and stalled fields stay as they were.
     */
    fun mutateChats(transform: (List<ChatSummary>) -> List<ChatSummary>) {
        chatsState.value = transform(chats)
    }

}
