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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
    onOpenSelfChat: () -> Unit,
    onOpenHistoryImport: (String) -> Unit,
) {
    val windowActive = LocalWindowInfo.current.isWindowFocused
    // The chat-list poll runs as long as this session is shown.
    LaunchedEffect(state, state.authConfig) { pollChats(state) }
    // Categories, the memory gate and the AI channel load once per session.
    LaunchedEffect(state, state.authConfig) { LoadChatStateOnOpen(state)() }
    val openChatId = state.selectedChat?.chatId
    LaunchedEffect(state, openChatId) {
        // A loaded contact profile belongs to the chat it was loaded for.
        if (openChatId != null) ClearContactProfileAndLoadMessages(state)(this)
    }
    LaunchedEffect(state, openChatId, windowActive) {
        if (openChatId != null) pollConversationLoop(state, windowActive)
    }

    // The account management dialog is open while this flow is past Hidden.
    val accountDisconnectFlow = remember(state) { AccountDisconnectFlow() }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Row(Modifier.fillMaxSize()) {
            ShellRail(state, selectedNav, onSelectedNavChange, showingAiChannel, onShowingAiChannelChange, onSignedOut, accountDisconnectFlow, onOpenSelfChat) {
                AccountChooser(state, selectedSessionId, onSelectedSessionIdChange, onOpenHistoryImport)
            }
            VerticalDivider()
            Box(Modifier.width(340.dp).fillMaxHeight()) {
                when {
                    showingAiChannel -> AiChannelPane(state)
                    selectedNav == NavSection.Contacts -> ContactsPanel(state, onContactSelected)
                    else -> ChatListPane(state, onChatOpened, onChatBlocked, managedChatsKind, onManagedChatsKindChanged)
                }
            }
            VerticalDivider()
            Box(Modifier.weight(1f).fillMaxHeight()) {
                val chat = state.selectedChat
                if (chat == null) {
                    Text(state.status, Modifier.align(Alignment.Center))
                } else {
                    ConversationPane(state, chat, onPickFile, infoExpanded, onInfoExpandedChange, onInfoToggle, onVideoSave)
                }
            }
        }
        // Dialogs opened from the main menu and the panes, one line each.
        state.conversationMigration?.let { ConversationMigrationDialog(state, it) }
        state.migrationInvite?.let { MigrationInviteDialog(state, it) }
        AccountManagementDialog(state, accountDisconnectFlow)
        if (state.accountSettingsVisible) AccountSettingsDialog(state.accountPreferences, state.updatingAccountPreferences, state.chats.count { it.languageSource == "account" }, state.chats.count { it.languageSource != "account" }, { state.accountSettingsVisible = false }, state::setAccountLanguages)
        DesktopMediaViewerWindow(state)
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
    accountDisconnectFlow: AccountDisconnectFlow,
    onOpenSelfChat: () -> Unit,
    accountChooser: @Composable () -> Unit,
) {
    Column(
        Modifier.fillMaxHeight().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Media usage shown in the menu's storage item: each time the loaded messages change (and
        // when the rail first shows), their missing media are fetched into the store, old files
        // evicted and the usage read again.
        val mediaUsage = remember { mutableStateOf(MediaUsage(0L, 0)) }
        val usageScope = rememberCoroutineScope()
        LaunchedEffect(state, state.messages) { withContext(Dispatchers.IO) { fetchMissingMediaAndEvict(state, usageScope, mediaUsage) } }
        MainMenuAnchor(
            signedInEmail = state.signedInEmail,
            mediaUsageText = formatStorageBytes(mediaUsage.value.bytes),
            onOpenAccountSettings = {
                state.accountSettingsVisible = true
                state.loadAccountPreferences()
            },
            onOpenAccountManagement = {
                accountDisconnectFlow.openOverview()
                state.loadAccountSessions()
            },
            onOpenMigrationInvite = remember(state) { OpenMigrationInviteCallback(state) },
            onOpenFcaImport = remember(state) { OpenFcaImportWizardHandler(state) },
            onClearMedia = { usageScope.launch { clearMediaCacheAndRefresh(usageScope, mediaUsage) } },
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
        // The self chat of the account chosen below, or the user's own chat ("My Messages").
        TextButton(onClick = onOpenSelfChat) { Text("Me") }
        accountChooser()
    }
}

/**
 * The account that "Me" and the history import act on: one of the user's accounts, or none (the
 * user's own Flore chat). The import is offered as historyImportEnabledFor decides and opens for
 * the account that historyImportTarget picks.
 */
@Composable
private fun AccountChooser(
    state: DesktopChatState,
    selectedSessionId: String?,
    onSelectedSessionIdChange: (String?) -> Unit,
    onOpenHistoryImport: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    val entries = state.accountSessions.map { SessionEntry(it.sessionId, accountSessionTitle(it), it.channelType, 0) }
    val selected = entries.firstOrNull { it.sessionId == selectedSessionId }
    Box {
        TextButton(onClick = { expanded = true }, modifier = Modifier.widthIn(max = 88.dp)) {
            Text(selected?.label ?: "Flore", maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(text = { Text("Flore") }, onClick = { expanded = false; onSelectedSessionIdChange(null) })
            entries.forEach { entry ->
                DropdownMenuItem(
                    text = { Text("${entry.label} (${desktopChannelPresentation(entry.channelType).label})") },
                    onClick = { expanded = false; onSelectedSessionIdChange(entry.sessionId) },
                )
            }
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text("Import history") },
                enabled = historyImportEnabledFor(selectedSessionId, selected),
                onClick = {
                    expanded = false
                    historyImportTarget(selectedSessionId, entries)?.let { onOpenHistoryImport(it.sessionId) }
                },
            )
        }
    }
}
