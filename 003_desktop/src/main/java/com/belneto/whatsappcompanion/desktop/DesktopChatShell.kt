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

/**
 * The main screen once signed in: a rail of sections with the main menu, the chat list (or the
 * contacts, or the AI channel), and the open conversation with its composer and, when expanded,
 * the chat info panel. It starts the chat-list poll and, for the open chat, the conversation load
 * and its live poll.
 */
@Composable
internal fun DesktopChatShell(
    state: DesktopChatState,
    selectedSessionId: String?,
    onSelectedSessionIdChange: (String?) -> Unit,
    selectedNav: NavSection,
    onSelectedNavChange: (NavSection) -> Unit,
    showingAiChannel: Boolean,
    onShowingAiChannelChange: (Boolean) -> Unit,
    apiKey: String,
    onChatSelected: (ChatSummary) -> Unit,
    onChatOpened: (ChatSummary) -> Unit,
    onChatBlocked: (ChatSummary) -> Unit,
    managedChatsKind: ManagedChatsKind,
    onManagedChatsKindChanged: (ManagedChatsKind) -> Unit,
    onContactSelected: (DesktopContact) -> Unit,
    onPinnedMessageOpened: (ChatMessage) -> Unit,
    onVideoSave: (ChatMessage) -> Unit,
    onPickFile: () -> PickedMedia?,
    onSignedOut: () -> Unit,
    infoExpanded: Boolean,
    onInfoExpandedChange: (Boolean) -> Unit,
    onInfoToggle: () -> Unit,
) {
    val windowActive = LocalWindowInfo.current.isWindowFocused
    // The chat-list poll runs as long as this session is shown.
    LaunchedEffect(state, state.authConfig) { pollChats(state) }
    val openChatId = state.selectedChat?.chatId
    LaunchedEffect(state, openChatId) {
        if (openChatId != null) state.loadMessages()
    }
    LaunchedEffect(state, openChatId, windowActive) {
        if (openChatId != null) pollConversationLoop(state, windowActive)
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Row(Modifier.fillMaxSize()) {
            ShellRail(state, selectedNav, onSelectedNavChange, showingAiChannel, onShowingAiChannelChange, onSignedOut)
            VerticalDivider()
            Box(Modifier.width(340.dp).fillMaxHeight()) {
                when {
                    showingAiChannel -> AiChannelPane(state)
                    selectedNav == NavSection.Contacts -> ContactsPanel(state, onContactSelected)
                    else -> ChatListPane(state, onChatOpened)
                }
            }
            VerticalDivider()
            Box(Modifier.weight(1f).fillMaxHeight()) {
                val chat = state.selectedChat
                if (chat == null) {
                    Text(state.status, Modifier.align(Alignment.Center))
                } else {
                    ConversationPane(state, chat, onPickFile, infoExpanded, onInfoExpandedChange, onInfoToggle)
                }
            }
        }
    }
}

@Composable
private fun ShellRail(
    state: DesktopChatState,
    selectedNav: NavSection,
    onSelectedNavChange: (NavSection) -> Unit,
    showingAiChannel: Boolean,
    onShowingAiChannelChange: (Boolean) -> Unit,
    onSignedOut: () -> Unit,
) {
    Column(
        Modifier.fillMaxHeight().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MainMenuAnchor(
            signedInEmail = state.signedInEmail,
            mediaUsageText = "",
            onOpenAccountSettings = { state.loadAccountPreferences() },
            onOpenAccountManagement = { state.loadAccountSessions() },
            onOpenMigrationInvite = { state.openMigrationInvite() },
            onOpenFcaImport = { state.openFcaImportWizard() },
            onClearMedia = {},
            onSignOut = {
                state.signOutFromUser()
                onSignedOut()
            },
        )
        NavSection.entries.forEach { section ->
            AppIconButton(
                glyph = section.glyph,
                contentDescription = section.title,
                onClick = {
                    onShowingAiChannelChange(false)
                    onSelectedNavChange(section)
                },
                tint = if (section == selectedNav && !showingAiChannel) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
        }
        AppIconButton(
            glyph = AppGlyph.Sparkle,
            contentDescription = "AI",
            onClick = { onShowingAiChannelChange(!showingAiChannel) },
            tint = if (showingAiChannel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun ChatListPane(state: DesktopChatState, onChatOpened: (ChatSummary) -> Unit) {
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

@Composable
private fun ConversationPane(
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
private fun Composer(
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

/** The open chat's settings; the job issues add its controls. */
@Composable
private fun ChatInfoPanel(state: DesktopChatState, chat: ChatSummary, modifier: Modifier) {
    Column(modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(chat.displayTitle(), style = MaterialTheme.typography.titleMedium)
        chat.phoneE164?.let { Text(it) }
        state.chatTone?.let { Text(it) }
    }
}

/** The user's own contacts and each account's contacts; opening one opens its chat. */
@Composable
private fun ContactsPanel(state: DesktopChatState, onContactSelected: (DesktopContact) -> Unit) {
    when (val contacts = state.contactsState) {
        DesktopContactsState.Idle, DesktopContactsState.Loading -> Text("…", Modifier.padding(12.dp))
        is DesktopContactsState.Error -> Text(contacts.message, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
        is DesktopContactsState.Success -> LazyColumn(Modifier.fillMaxSize()) {
            items(contacts.contacts.size) { index ->
                val contact = contacts.contacts[index]
                Column(
                    Modifier.fillMaxWidth()
                        .clickable(enabled = contact.canOpenChat) { onContactSelected(contact) }
                        .padding(12.dp),
                ) {
                    Text(contact.displayName)
                    contact.subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}

/** The AI channel's bots; the job issues complete it. */
@Composable
private fun AiChannelPane(state: DesktopChatState) {
    LaunchedEffect(state) { state.loadAiChannel() }
    LazyColumn(Modifier.fillMaxSize()) {
        items(state.aiChannelBots.size) { index ->
            val bot = state.aiChannelBots[index]
            Text(bot.name, Modifier.fillMaxWidth().clickable { state.openAiChannelBot(bot) }.padding(12.dp))
        }
    }
}
