/*
 * Lays out the open chat: a header, the pinned messages, the message list, an optional ask-AI
 * banner and the composer, with the info panel to the right when expanded. The message list and
 * the pinned bar share listState and the highlighted message id. The list scrolls to the bottom
 * when a new last message arrives. It prepends older pages when the user scrolls to its top, then
 * shifts the scroll position by the number of added items. The composer reads and writes
 * DesktopChatState through remembered handlers for drafts, reply candidates, attachments,
 * push-to-talk and sending.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import kotlinx.coroutines.CancellationException

/** The open conversation: its header, messages, composer and, when expanded, the info panel. */
@Composable
internal fun ConversationPane(
    state: DesktopChatState,
    chat: ChatSummary,
    onPickFile: () -> PickedMedia?,
    infoExpanded: Boolean,
    onInfoExpandedChange: (Boolean) -> Unit,
    onInfoToggle: () -> Unit,
    onVideoSave: (ChatMessage) -> Unit,
) {
    // Without an auth config, nothing is composed and the pane stays empty.
    val config = state.authConfig ?: return
    val uiLanguage = state.accountPreferences?.uiLanguage ?: "auto"
    // Keyed on the chat id, so switching chats clears the highlight. The rows and the pinned bar
    // share this holder.
    val highlighted = remember(chat.chatId) { mutableStateOf<String?>(null) }
    val messages = state.messages
    // Rows index into messages, and visibleMessages is the same list, so both see the same order
    // and count.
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
        onRetryFailedSend = remember(state) { RetryFailedSendHandler(state) },
        onDeleteFailedSend = remember(state) { DeleteFailedSendHandler(state) },
        onForwardMessage = remember(state) { OpenForwardHandler(state) },
        onSaveVideoAs = onVideoSave,
        onOpenMedia = remember(state) { OpenMediaViewerHandler(state) },
    )
    val listState = rememberLazyListState()
    // A new last message scrolls to the bottom; older pages added at the top do not.
    LaunchedEffect(messages.lastOrNull()?.messageId) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }
    // Scrolled to the top of a list taller than the pane, the page before the oldest message is
    // added above it, until a page comes back without a next cursor.
    val olderPagesEnd = remember(chat.chatId) { mutableStateOf(false) }
    LaunchedEffect(state, chat.chatId) {
        // snapshotFlow emits only when the combined condition changes, so each arrival at the top
        // during a scroll triggers at most one load.
        snapshotFlow {
            listState.isScrollInProgress && listState.firstVisibleItemIndex == 0 && listState.canScrollForward
        }.collect { atTop ->
            if (!atTop || olderPagesEnd.value || state.loadingMessages) return@collect
            val page = try {
                state.prependOlderPage()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that leaving the chat ends the collection instead of
                // being reported as a message error.
                throw error
            } catch (error: Exception) {
                // On failure, the error goes to the status line and olderPagesEnd stays false, so
                // reaching the top again retries.
                state.status = "Messages error: ${error.message ?: "Request failed"}"
                null
            } ?: return@collect
            if (page.nextCursor == null) olderPagesEnd.value = true
            // After N items are prepended, the message that was first is at index N. Scrolling
            // there keeps it in view: for example, a page of 20 gives scrollToItem(20).
            if (page.items.isNotEmpty()) listState.scrollToItem(page.items.size)
        }
    }
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    selfChatTitle(chat),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The migration entry appears only for chats whose canStartWhatsAppMigration
                // allows it.
                if (chat.canStartWhatsAppMigration()) TextButton(onClick = remember(state) { ConversationMigrationOpener(state) }) { Text("迁移到 Flore Chat") }
                // One tap both notifies onInfoToggle and reports the negated expanded flag, so the
                // caller keeps the flag.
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
            // The pinned bar receives the same list state and highlight holder that the rows use.
            DesktopConversationPinnedMessages(state, uiLanguage, listState, highlighted)
            LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp), state = listState) {
                items(messages.size) { index -> rows.invoke(this, index) }
            }
            HorizontalDivider()
            // An assistant document for another chat is ignored, so a banner never shows in the
            // wrong conversation.
            state.assistantDocument?.takeIf { it.chatId == chat.chatId }?.let { document ->
                AskAiBanner(document, state.askAiStrings(), AskAiBannerDismisser(state))
            }
            Composer(state, chat, config, onPickFile)
        }
        if (infoExpanded) {
            VerticalDivider()
            // The info panel has a fixed width of 300 dp; the conversation column takes the rest
            // through weight(1f).
            ChatInfoPanel(state, chat, Modifier.width(300.dp).fillMaxHeight())
        }
        DesktopForwardPickerHost(state, uiLanguage)
    }
}

/**
 * Draws the reply candidates, the hint, the input row with attach, translate, mic and send, and
 * the status line. Every action goes through DesktopChatState, and the remembered handlers are
 * rebuilt only when state changes.
 */
@Composable
internal fun Composer(
    state: DesktopChatState,
    chat: ChatSummary,
    config: com.belneto.whatsappcompanion.AuthConfig,
    onPickFile: () -> PickedMedia?,
) {
    // Unlike the pane's "auto" default, this stays null when no preferences are loaded.
    val uiLanguage = state.accountPreferences?.uiLanguage
    val focusRequester = remember { FocusRequester() }
    // Picking a reply candidate or sending asks for the focus back in the text field.
    LaunchedEffect(state.composerFocusRequest) {
        // The counter starts at 0, which is skipped, so the field is not focused on first display;
        // each later change reruns the effect.
        if (state.composerFocusRequest > 0) focusRequester.requestFocus()
    }
    // Leaving the chat (or the window) while the mic is held drops the recording.
    DisposableEffect(state, chat.chatId) { VoiceCancelDisposable(CancelVoiceRecordingHandler(state)) }
    // True while the pointer has slid far enough up that releasing will cancel; the gesture sets
    // and clears it.
    var cancelArmed by remember { mutableStateOf(false) }
    // Candidates show above the input only while a result exists, and dismissing goes through its
    // own handler.
    state.replyCandidates?.let { result ->
        Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            val onSelect = remember(state) { SelectReplyCandidateHandler(state) }
            result.candidates.forEach { candidate ->
                Column(Modifier.fillMaxWidth().clickable { onSelect(candidate) }.padding(vertical = 4.dp)) {
                    Text(candidate.text, style = MaterialTheme.typography.bodyMedium)
                    candidate.translation?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            TextButton(onClick = remember(state) { DismissReplyCandidatesHandler(state) }) { Text("Dismiss") }
        }
    }
    if (state.composerEmptyHintVisible) ComposerEmptyTranslateHint(uiLanguage)
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        AppIconButton(
            glyph = AppGlyph.Attach,
            contentDescription = "Attach",
            onClick = { state.attach(onPickFile) },
        )
        OutlinedTextField(
            value = state.messageDraft,
            onValueChange = remember(state) { UpdateMessageDraftHandler(state) },
            modifier = Modifier.weight(1f).focusRequester(focusRequester),
            maxLines = 5,
        )
        // Disabled while replies are being generated, so generation cannot start twice at once.
        ComposerTranslateButton(
            showingCandidates = state.replyCandidates != null,
            enabled = !state.generatingReplies,
            onClick = remember(state) { GenerateRepliesHandler(state) },
        )
        // Hold to talk: pressing starts the recording, releasing sends it, and sliding more than
        // 60 px up before releasing cancels it (pushToTalkGesture).
        val onStart = remember(state) { StartVoiceRecordingHandler(state) }
        val onCancel = remember(state) { CancelVoiceRecordingHandler(state) }
        val onStop = remember(state) { StopVoiceRecordingAndSendHandler(state) }
        AppGlyphIcon(
            glyph = AppGlyph.Mic,
            contentDescription = "Hold to talk",
            modifier = Modifier.padding(8.dp).pointerInput(state) {
                // awaitEachGesture handles one press after another. pointerInput is keyed on
                // state, so the handlers are captured again for a new state.
                awaitEachGesture { pushToTalkGesture(onStart, { cancelArmed = it }, onCancel, onStop) }
            },
            tint = if (state.recordingVoice) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        AppIconButton(
            glyph = AppGlyph.Send,
            contentDescription = "Send",
            onClick = { state.sendText() },
            enabled = state.messageDraft.isNotBlank(),
        )
    }
    // The cancel hint replaces the status text, so it can show only while the status line itself
    // is non-blank.
    if (state.status.isNotBlank()) {
        // While the mic is held the status line reads "Recording voice..."; sliding up turns it into
        // the cancel hint in place, so the mic does not move under the pointer.
        Text(
            if (state.recordingVoice && cancelArmed) "Release to cancel" else state.status,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
    }
}
