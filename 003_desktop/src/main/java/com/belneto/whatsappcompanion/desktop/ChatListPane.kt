package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary

/** The chat list pane: the rows of the user's chats and the next page at the end. */
@Composable
internal fun ChatListPane(state: DesktopChatState, onChatOpened: (ChatSummary) -> Unit) {
    val blockFlow = remember { BlockContactFlow() }
    val blockTarget = remember { mutableStateOf<String?>(null) }
    val chats = state.chats
    val rows = ChatListItemContent(
        items = chats,
        selectedChat = state.selectedChat,
        onHideChat = { state.hideChat(it) },
        blockContactFlow = blockFlow,
        blockTargetChatId = blockTarget,
        authConfig = state.authConfig,
        onSelect = onChatOpened,
    )
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(NavSection.Chats.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            if (state.loadingChats) Text("…")
        }
        LazyColumn(Modifier.weight(1f)) {
            items(chats.size) { index -> rows(this, index) }
            if (state.chatsMayHaveMore) {
                item { TextButton(onClick = LoadMoreChatsCallback(state), enabled = !state.loadingMoreChats) { Text("More") } }
            }
        }
    }
}
