/*
 * Shows either the user's chats or, while managedOpen is true, the hidden or blocked list in place
 * of everything else. Chats are narrowed by the selected category and then drawn by a row renderer
 * from ChatListItemContent, which the LazyColumn calls once per index. The rows share two holders
 * with this function: blockFlow and blockTarget. When a row moves the block flow to its Confirm
 * stage, the dialog here looks the chat up by that id. A row's categorize action opens the chat
 * and raises categorizing, which shows ChatCategoriesDialog for state.selectedChat.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.ChatSummary

/**
 * The chat list pane: the takeover and category filters, the rows of the user's chats (hide, block
 * and categorize from a row's menu) and the next page at the end; or, when opened, the hidden or
 * blocked chats.
 */
@Composable
internal fun ChatListPane(
    state: DesktopChatState,
    onChatOpened: (ChatSummary) -> Unit,
    onChatBlocked: (ChatSummary) -> Unit,
    managedChatsKind: ManagedChatsKind,
    onManagedChatsKindChanged: (ManagedChatsKind) -> Unit,
) {
    // A single remembered flow object survives recompositions; every row and the confirm dialog
    // below read the same instance.
    val blockFlow = remember { BlockContactFlow() }
    // Passed to the rows as the holder itself, not as its value, so a row can write the chat id
    // and the dialog below can read it.
    val blockTarget = remember { mutableStateOf<String?>(null) }
    var managedOpen by remember { mutableStateOf(false) }
    var categorizing by remember { mutableStateOf(false) }
    // The early return means none of the filters, rows or dialogs below are composed while the
    // hidden or blocked list is open.
    if (managedOpen) {
        ManagedChatsView(state, managedChatsKind, onManagedChatsKindChanged, onClose = { managedOpen = false })
        return
    }
    // Keyed on state, so a new state object gets a new callback rather than one bound to the old
    // state.
    val selectCategory = remember(state) { SelectCategoryCallback(state) }
    // With a category chosen, only the chats whose ids the category load returned are shown.
    val filter = state.categoryChatIds?.takeIf { state.selectedCategoryId != null }
    // takeIf drops categoryChatIds when no category is selected, so a stale id set never filters
    // the "All" view. For example, chats A, B and C with a filter of {B} show only B, and a null
    // filter shows all three.
    val chats = if (filter == null) state.chats else state.chats.filter { it.chatId in filter }
    // The renderer indexes into this filtered list, so the LazyColumn below must use chats.size
    // and not state.chats.size.
    val rows = ChatListItemContent(
        items = chats,
        selectedChat = state.selectedChat,
        onHideChat = remember(state) { HideChatCallback(state) },
        blockContactFlow = blockFlow,
        blockTargetChatId = blockTarget,
        authConfig = state.authConfig,
        onSelect = onChatOpened,
        onCategorize = remember(onChatOpened) {
            { chat: ChatSummary ->
                onChatOpened(chat)
                // The categories dialog acts on state.selectedChat, not on the chat passed in
                // here, so the chat is opened before the flag is raised.
                categorizing = true
            }
        },
    )
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(NavSection.Chats.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            if (state.loadingChats) Text("…")
            // The kind is set before the view opens, so ManagedChatsView starts on the list that
            // matches the button.
            TextButton(onClick = {
                onManagedChatsKindChanged(ManagedChatsKind.Hidden)
                managedOpen = true
            }) { Text(ManagedChatsKind.Hidden.name) }
            TextButton(onClick = {
                onManagedChatsKindChanged(ManagedChatsKind.Blocked)
                managedOpen = true
            }) { Text(ManagedChatsKind.Blocked.name) }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The takeover chip reads and toggles state.showTakeoverChats, independently of the
            // category chips.
            FilterChip(
                selected = state.showTakeoverChats,
                onClick = remember(state) { ToggleTakeoverChatsCallback(state) },
                label = { Text("Takeover") },
            )
            // "All" counts as selected whenever no category id is set, and choosing it clears the
            // selection with null.
            FilterChip(selected = state.selectedCategoryId == null, onClick = { selectCategory(null) }, label = { Text("All") })
            state.categories.forEach { category ->
                FilterChip(
                    selected = state.selectedCategoryId == category.id,
                    onClick = { selectCategory(category.id) },
                    label = { Text(category.name) },
                )
            }
        }
        // weight(1f) gives the list whatever height is left below the header and the chip row.
        LazyColumn(Modifier.weight(1f)) {
            items(chats.size) { index -> rows(this, index) }
            // The "More" item is appended only while more pages may exist. It is disabled while a
            // page is loading, so a second tap cannot start another load during one already
            // running.
            if (state.chatsMayHaveMore) {
                item { TextButton(onClick = LoadMoreChatsCallback(state), enabled = !state.loadingMoreChats) { Text("More") } }
            }
        }
    }
    // Shown only while the block flow is in its Confirm stage; both dismissing and cancelling hand
    // control back to the flow.
    if (blockFlow.stage == BlockContactStage.Confirm) {
        // The lookup uses the unfiltered state.chats. If the chat is no longer there, target is
        // null: the dialog shows an empty title and confirming calls onChatBlocked with nothing.
        val target = state.chats.firstOrNull { it.chatId == blockTarget.value }
        AlertDialog(
            onDismissRequest = { blockFlow.dismiss() },
            title = { Text("屏蔽联系人") },
            text = { Text(target?.displayTitle().orEmpty()) },
            confirmButton = {
                TextButton(onClick = { blockFlow.confirm { target?.let(onChatBlocked) } }) { Text("屏蔽") }
            },
            dismissButton = { TextButton(onClick = { blockFlow.dismiss() }) { Text("取消") } },
        )
    }
    val chat = state.selectedChat
    // Both conditions are needed: if the selected chat goes away, the dialog disappears even while
    // categorizing is still true, and its onClose clears the flag.
    if (categorizing && chat != null) {
        ChatCategoriesDialog(state, chat, onClose = { categorizing = false })
    }
}

/** The selected chat's categories, one checkbox each; a change is saved at once. */
@Composable
private fun ChatCategoriesDialog(state: DesktopChatState, chat: ChatSummary, onClose: () -> Unit) {
    // Keyed on state and chat id, so the chat's categories load when the dialog appears and load
    // again if the selected chat changes while it is open.
    LaunchedEffect(state, chat.chatId) { loadChatCategoriesAction(state) }
    val toggle = remember(state) { ChatCategoryToggler(state) }
    // Checkboxes are off while a load or an update is running, so toggles cannot overlap. They are
    // also off for a chat that effectiveCanCategorize rejects, given the set of chat ids whose
    // categories are unavailable.
    val enabled = effectiveCanCategorize(chat, state.chatCategoriesUnavailableChatIds) &&
        !state.chatCategoriesLoading && !state.updatingChatCategories
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(chat.displayTitle(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
        text = {
            Column {
                if (state.chatCategoriesLoading) Text("…")
                state.categories.forEach { category ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox is controlled: it shows the new value only once
                        // state.chatCategoryIds changes after the toggle.
                        Checkbox(
                            checked = category.id in state.chatCategoryIds,
                            onCheckedChange = { toggle(category.id) },
                            enabled = enabled,
                        )
                        Text(category.name)
                    }
                }
                // This shows the shared state.status line, so messages from other actions can
                // appear here too.
                Text(state.status, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("OK") } },
    )
}

/** The hidden or the blocked chats, each with the button that takes it off that list. */
@Composable
private fun ManagedChatsView(
    state: DesktopChatState,
    kind: ManagedChatsKind,
    onKindChanged: (ManagedChatsKind) -> Unit,
    onClose: () -> Unit,
) {
    val unhide = remember(state) { UnhideChatAction(state) }
    val unblock = remember(state) { UnblockChatAction(state) }
    // Each kind filters state.managedChats by its own flag, so a chat that is both hidden and
    // blocked appears in both lists.
    val listed = state.managedChats.filter { if (kind == ManagedChatsKind.Hidden) it.isHidden else it.isBlocked }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onClose) { Text("←") }
            // Switching the chip only reports the new kind. The list re-filters whatever
            // managedChats the caller keeps in state.
            ManagedChatsKind.entries.forEach { entry ->
                FilterChip(selected = entry == kind, onClick = { onKindChanged(entry) }, label = { Text(entry.name) })
            }
            if (state.loadingManagedChats) Text("…")
        }
        state.managedChatsError?.let { Text(it, Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.error) }
        LazyColumn(Modifier.weight(1f)) {
            items(listed.size) { index ->
                val chat = listed[index]
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(chat.displayTitle(), Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The button routes to unhide or unblock by the current kind. It stays
                    // disabled while that chat id is being updated, so repeated taps do not send a
                    // second request.
                    TextButton(
                        onClick = { if (kind == ManagedChatsKind.Hidden) unhide(chat.chatId) else unblock(chat.chatId) },
                        enabled = chat.chatId !in state.updatingManagedChatIds,
                    ) { Text(if (kind == ManagedChatsKind.Hidden) "Unhide" else "Unblock") }
                }
            }
        }
    }
}
