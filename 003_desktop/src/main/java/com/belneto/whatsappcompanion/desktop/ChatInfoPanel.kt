/*
 * Builds the settings column for the open chat from a ChatSummary and DesktopChatState. Each
 * switch or button reads its value from the chat and its busy flag from state, then hands changes
 * to a handler object built over state. Drafts typed here (remark, AI note, report reason) and the
 * confirmation steps are kept in composition state keyed on the chat id, so they reset when
 * another chat is opened. Block and clear confirmations run through small flow objects, while
 * reporting and deleting use local booleans.
 */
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary

/**
 * The open chat's settings: its languages, AI reply tone and contact gender (the language menu),
 * auto-translation, its flags, the contact's remark, AI memory and profile, reporting, clearing and
 * deleting. Results show in the status line under the composer.
 */
@Composable
internal fun ChatInfoPanel(state: DesktopChatState, chat: ChatSummary, modifier: Modifier) {
    // onInfoToggle loads the tone as the panel opens; a chat opened while the panel shows loads its own.
    LaunchedEffect(chat.chatId) { if (state.chatToneChatId != chat.chatId) ChatToneLoader(state)() }
    // setLanguages takes four nullable values, in the order reading language, outgoing language,
    // voice auto-translate, text auto-translate. Each control below passes its own value and null
    // for the other three.
    val setLanguages = remember(state) { SetChatLanguagesHandler(state) }
    // Both confirmation flows are keyed on the chat id, so a confirmation left open resets when
    // another chat is shown.
    val blockFlow = remember(chat.chatId) { BlockContactFlow() }
    val clearFlow = remember(chat.chatId) { ClearChatFlow() }
    // The remark field is prefilled only when the shown name comes from a remark: source "remark"
    // with name "Boss" gives "Boss", and any other source gives an empty field.
    var remark by remember(chat.chatId) {
        mutableStateOf(if (chat.displayNameSource == "remark") chat.displayName.orEmpty() else "")
    }
    // Every draft and toggle below is keyed on the chat id as well, so nothing typed for one chat
    // carries over to the next.
    var note by remember(chat.chatId) { mutableStateOf("") }
    var reporting by remember(chat.chatId) { mutableStateOf(false) }
    var reportReason by remember(chat.chatId) { mutableStateOf("") }
    var reportAlsoBlock by remember(chat.chatId) { mutableStateOf(false) }
    var confirmingDelete by remember(chat.chatId) { mutableStateOf(false) }
    var deleteAlsoBlock by remember(chat.chatId) { mutableStateOf(false) }
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(chat.displayTitle(), style = MaterialTheme.typography.titleMedium)
        chat.phoneE164?.let { Text(it) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ConversationLanguageMenuButton(
                readingLanguage = chat.readingLanguage,
                outgoingLanguage = chat.outgoingLanguage,
                contactGender = chat.contactGender,
                chatTone = state.chatTone,
                uiLanguage = state.accountPreferences?.uiLanguage,
                languageEnabled = !state.updatingChatPreferences,
                toneEnabled = !state.updatingTone,
                genderEnabled = !state.updatingGender,
                onReadingLanguageChange = { setLanguages(it, null, null, null) },
                onOutgoingLanguageChange = { setLanguages(null, it, null, null) },
                onToneChange = SetChatToneHandler(state),
                onGenderChange = ContactGenderSetter(state),
            )
            // Shows a plain summary of the current values; a null tone shows as a dash.
            Text("Reading ${chat.readingLanguage}, outgoing ${chat.outgoingLanguage}, tone ${state.chatTone ?: "-"}")
        }
        SettingSwitch("Auto-translate text", chat.autoTranslateText, !state.updatingChatPreferences) {
            setLanguages(null, null, null, it)
        }
        SettingSwitch("Auto-translate voice messages", chat.autoTranslateAudio, !state.updatingChatPreferences) {
            setLanguages(null, null, it, null)
        }
        // These setters are built anew on each composition, unlike setLanguages, and each switch
        // is disabled only by its own busy flag.
        SettingSwitch("Mute notifications", chat.notificationsMuted, !state.updatingMuted, ChatMutedSetter(state))
        SettingSwitch("Pin to top", chat.isPinned, !state.updatingPinned, ChatPinnedSetter(state))
        SettingSwitch(
            "Share read receipts and typing",
            chat.shareReadTypingStatus,
            !state.updatingShareReadTyping,
            ChatShareReadTypingSetter(state),
        )
        SettingSwitch(
            "Disappearing messages",
            chat.disappearingMessagesEnabled,
            !state.updatingDisappearingMessages,
            ChatDisappearingMessagesSetter(state),
        )
        // Offered only when the account has assistant memory (loadAssistantMemoryGate).
        if (state.assistantMemoryEnabled) {
            SettingSwitch("AI remembers this contact", chat.rememberEnabled, !state.updatingRemember, ChatRememberSetter(state))
        }
        HorizontalDivider()
        OutlinedTextField(
            value = remark,
            onValueChange = { remark = it },
            label = { Text("Contact remark") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // An empty remark can be saved too; the button is disabled only while a remark update
        // runs.
        TextButton(onClick = { ContactRemarkSetter(state)(remark) }, enabled = !state.updatingContactRemark) {
            Text("Save remark")
        }
        HorizontalDivider()
        Text("AI contact profile", style = MaterialTheme.typography.titleSmall)
        Row {
            // The loader object is itself the click handler. Clear has no busy flag and stays
            // enabled.
            TextButton(onClick = ContactProfileLoader(state), enabled = !state.loadingContactProfile) { Text("Load") }
            TextButton(onClick = ContactProfileClearer(state)) { Text("Clear") }
        }
        if (state.loadingContactProfile) Text("Loading...")
        state.contactProfileError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // A stale profile still shows, with its generation time marked as out of date.
        state.contactProfile?.let { profile ->
            profile.profileSummary?.let { Text(it) }
            profile.followUps.forEach { Text("- $it", style = MaterialTheme.typography.bodySmall) }
            profile.generatedAt?.let {
                Text(if (profile.stale) "$it (out of date)" else it, style = MaterialTheme.typography.bodySmall)
            }
        }
        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            label = { Text("Note for the AI") },
            modifier = Modifier.fillMaxWidth(),
        )
        // The note is cleared in the same click that hands it to the submitter, whatever the
        // submitter does with it; blank notes cannot be sent.
        TextButton(
            onClick = {
                ContactNoteSubmitter(state)(note)
                note = ""
            },
            enabled = note.isNotBlank(),
        ) { Text("Add note") }
        HorizontalDivider()
        // While reporting is true, the reason field and its buttons replace the Report contact
        // button.
        if (reporting) {
            OutlinedTextField(
                value = reportReason,
                onValueChange = { reportReason = it },
                label = { Text("Reason") },
                modifier = Modifier.fillMaxWidth(),
            )
            // The also-block choice is offered only for channel types reportOffersAlsoBlock
            // accepts; elsewhere it stays at its initial false.
            if (reportOffersAlsoBlock(chat.channelType)) CheckRow("Also block", reportAlsoBlock) { reportAlsoBlock = it }
            Row {
                // Sending closes the form at once but keeps the reason and checkbox, so reopening
                // the form for the same chat shows them again.
                TextButton(
                    onClick = {
                        ContactReporter(state)(reportReason, reportAlsoBlock)
                        reporting = false
                    },
                    enabled = reportReason.isNotBlank() && !state.reportingContact,
                ) { Text("Report") }
                TextButton(onClick = { reporting = false }) { Text("Cancel") }
            }
        } else {
            TextButton(onClick = { reporting = true }) { Text("Report contact") }
        }
        // Block controls reuse deleteDialogOffersBlock to decide by channel type. A blocked chat
        // gets Unblock with no confirmation, while blocking first passes through blockFlow's
        // Confirm stage.
        if (deleteDialogOffersBlock(chat.channelType)) {
            when {
                chat.isBlocked -> TextButton(onClick = { ChatBlockedSetter(state)(false) }, enabled = !state.updatingBlocked) {
                    Text("Unblock")
                }
                blockFlow.stage == BlockContactStage.Confirm -> {
                    Text("Block this contact?")
                    Row {
                        TextButton(onClick = { blockFlow.confirm { ChatBlockedSetter(state)(true) } }) { Text("Block") }
                        TextButton(onClick = blockFlow::dismiss) { Text("Cancel") }
                    }
                }
                else -> TextButton(onClick = blockFlow::request, enabled = !state.updatingBlocked) { Text("Block") }
            }
        }
        // Clearing asks for confirmation inline. The request button's enabled state comes from
        // clearChatRowEnabled, given the clearing flag and the flow's stage.
        if (clearFlow.stage == ClearChatStage.Confirm) {
            Text("Clear all messages in this chat?")
            Row {
                TextButton(onClick = { clearFlow.confirm(ChatMessagesClearer(state)) }) { Text("Clear") }
                TextButton(onClick = clearFlow::dismiss) { Text("Cancel") }
            }
        } else {
            TextButton(onClick = clearFlow::request, enabled = clearChatRowEnabled(state.clearingChat, clearFlow.stage)) {
                Text("Clear messages")
            }
        }
        // The confirmation closes before ChatDeleter runs, and the also-block choice is passed as
        // its argument. That choice is offered only where deleteDialogOffersBlock is true.
        if (confirmingDelete) {
            Text("Delete this chat?")
            if (deleteDialogOffersBlock(chat.channelType)) CheckRow("Also block", deleteAlsoBlock) { deleteAlsoBlock = it }
            Row {
                TextButton(
                    onClick = {
                        confirmingDelete = false
                        ChatDeleter(state)(deleteAlsoBlock)
                    },
                ) { Text("Delete", color = MaterialTheme.colorScheme.error) }
                TextButton(onClick = { confirmingDelete = false }) { Text("Cancel") }
            }
        } else {
            TextButton(onClick = { confirmingDelete = true }, enabled = !state.deletingChat) { Text("Delete chat") }
        }
    }
}

/**
 * A labelled switch on one row: the label takes the spare width, and the switch ignores clicks
 * while disabled.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

/**
 * A checkbox with a label; only the box toggles, since the label has no click handler.
 */
@Composable
private fun CheckRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(label)
    }
}
