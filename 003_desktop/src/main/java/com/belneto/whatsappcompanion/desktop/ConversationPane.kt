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

/** The open conversation: its header, messages, composer and, when expanded, the info panel. */
@Composable
internal fun ConversationPane(
    state: DesktopChatState,
    chat: ChatSummary,
    onPickFile: () -> PickedMedia?,
    infoExpanded: Boolean,
    onInfoExpandedChange: (Boolean) -> Unit,
    onInfoToggle: () -> Unit,
) {
    val config = state.authConfig ?: return
    val uiLanguage = state.accountPreferences?.uiLanguage ?: "auto"
    val highlighted = remember(chat.chatId) { mutableStateOf<String?>(null) }
    val messages = state.messages
    val rows = ConversationPanelItemContent(
        items = messages,
        chat = chat,
        canManageFlorePins = canManageDesktopFlorePins(state.floreGroupPinAccess),
        updatingMessagePinIds = state.updatingMessagePinIds,
        uiLanguage = uiLanguage,
        onToggleMessagePinned = { state.toggleMessagePinned(it) },
        visibleMessages = messages,
        highlightedMessageId = highlighted,
        authConfig = config,
        retranslatingMessageIds = state.retranslatingMessageIds,
        onRetranslate = { state.retranslateMessage(it) },
    )
    val listState = rememberLazyListState()
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    chat.displayTitle(),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                AppIconButton(
                    glyph = if (infoExpanded) AppGlyph.InfoOff else AppGlyph.Info,
                    contentDescription = "Info",
                    onClick = {
                        onInfoToggle()
                        onInfoExpandedChange(!infoExpanded)
                    },
                )
            }
            HorizontalDivider()
            LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp), state = listState) {
                items(messages.size) { index -> rows.invoke(this, index) }
            }
            HorizontalDivider()
            Composer(state, chat, config, onPickFile)
        }
        if (infoExpanded) {
            VerticalDivider()
            ChatInfoPanel(state, chat, Modifier.width(300.dp).fillMaxHeight())
        }
    }
}

@Composable
internal fun Composer(
    state: DesktopChatState,
    chat: ChatSummary,
    config: com.belneto.whatsappcompanion.AuthConfig,
    onPickFile: () -> PickedMedia?,
) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        AppIconButton(
            glyph = AppGlyph.Attach,
            contentDescription = "Attach",
            onClick = {
                try {
                    onPickFile()?.let { state.sendMediaFlow(it, chat, config) }
                } catch (error: IllegalStateException) {
                    state.status = error.message.orEmpty()
                }
            },
        )
        OutlinedTextField(
            value = state.messageDraft,
            onValueChange = { state.messageDraft = it },
            modifier = Modifier.weight(1f),
            maxLines = 5,
        )
        AppIconButton(
            glyph = AppGlyph.Send,
            contentDescription = "Send",
            onClick = { state.sendText() },
            enabled = state.messageDraft.isNotBlank(),
        )
    }
    if (state.status.isNotBlank()) {
        Text(state.status, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 8.dp))
    }
}
