/*
 * Builds the desktop dialog for forwarding one source message to several chats, plus the
 * single-line text shown under each target after sending. The host reads the open forward session
 * from DesktopChatState and passes that state's methods in as callbacks, so every user action goes
 * back into the state and returns as a new session value. The dialog then re-derives its visible
 * targets, conversion notes, translate option and retry eligibility from that session on each
 * recomposition. ForwardTargetResultLine turns one target's result into either a status line or an
 * error line.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState

import com.belneto.whatsappcompanion.ForwardTargetResultDto

/**
 * The forward picker of the open forward session, if any, with the session's state calls as its
 * callbacks; cancelling or closing the window ends the session.
 */
@Composable
internal fun DesktopForwardPickerHost(state: DesktopChatState, uiLanguage: String?) {
    // With no open session nothing is composed, so the dialog window disappears as soon as the
    // state clears its session.
    val session = state.forwardSession ?: return
    ForwardPickerDialog(
        session = session,
        uiLanguage = uiLanguage,
        onSearch = SetForwardSearchCallback(state),
        onToggleTarget = ToggleForwardTargetCallback(state),
        onNoteChange = SetForwardNoteCallback(state),
        onTranslateChange = { state.setForwardTranslate(it) },
        onSubmit = { state.submitForward() },
        onRetryFailed = { state.retryFailedForward() },
        onDismiss = { state.cancelForward() },
    )
}

@Composable
fun ForwardPickerDialog(
    session: DesktopForwardSession,
    uiLanguage: String?,
    onSearch: (String) -> Unit,
    onToggleTarget: (ForwardTargetOption) -> Unit,
    onNoteChange: (String) -> Unit,
    onTranslateChange: (Boolean) -> Unit,
    onSubmit: () -> Unit,
    onRetryFailed: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Each of these values is recomputed from the session on every recomposition and is never
    // cached, so it always matches the latest selection and results.
    val strings = desktopForwardStrings(uiLanguage)
    val visibleTargets = visibleForwardTargets(session)
    val showTranslate = shouldOfferTranslateToggle(session.source, session.selectedTargets)
    val conversionNotes = forwardConversionNotes(session.source, strings, session.selectedTargets)
    val showPerTargetResults = showsPerTargetForwardLines(session)
    // A target counts as failed when it has no result, delivery failed, or its AI step ended without "done".
    val hasRetryableFailure = session.submitted &&
        session.selectedTargets.any { target ->
            val result = forwardResultFor(session, target.chatId)
            // Because && binds tighter than ||, a delivered result whose AI status is still
            // non-terminal does not count as a failure. So ok=true with status "running" does not
            // count, unless isTerminalAiStatus accepts "running".
            result == null || !result.ok || isTerminalAiStatus(result.ai?.status) && result.ai?.status != "done"
        }

    // Closing the window through its frame goes through the same onDismiss as the Cancel button,
    // which in the host cancels the session.
    DialogWindow(
        onCloseRequest = onDismiss,
        title = strings.title,
        state = rememberDialogState(
            width = 560.dp,
            height = 640.dp,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(strings.title, style = MaterialTheme.typography.titleMedium)
                Text(
                    sourcePreviewText(session.source, uiLanguage),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                conversionNotes.forEach { line ->
                    Text(
                        line,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The dialog's content is its own composition, updated a frame after the caller's,
                // so the typed text is kept here; a field fed from the session alone loses keys.
                var searchText by remember(session.clientRequestId) { mutableStateOf(session.searchQuery) }
                // Both fields are keyed on clientRequestId, so a new session starts them from its
                // own query and note. Within one session, later changes to session.searchQuery or
                // session.note do not overwrite what is typed.
                var noteText by remember(session.clientRequestId) { mutableStateOf(session.note) }
                OutlinedTextField(
                    value = searchText,
                    onValueChange = {
                        searchText = it
                        onSearch(it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.search) },
                    singleLine = true,
                )
                // The branches are checked in order, so the spinner hides any load error. The
                // error only replaces the list when no targets are visible, and otherwise matching
                // targets still show despite an error.
                when {
                    session.loadingTargets -> Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.padding(12.dp))
                    }
                    visibleTargets.isEmpty() && session.targetsLoadError != null -> Text(
                        desktopForwardErrorText(session.targetsLoadError, uiLanguage),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                    visibleTargets.isEmpty() -> Text(strings.emptyTargets, style = MaterialTheme.typography.bodySmall)
                    else -> LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                    ) {
                        // Keying rows by chatId keeps each row's state attached to its chat as the
                        // search filter changes. Compose rejects duplicate keys, so chatIds in
                        // visibleTargets must be unique.
                        items(visibleTargets, key = { it.chatId }) { target ->
                            ForwardTargetRow(
                                target = target,
                                session = session,
                                onToggle = onToggleTarget,
                                showPerTargetResults = showPerTargetResults,
                                uiLanguage = uiLanguage,
                            )
                        }
                    }
                }
                // This only shows a notice when the count reaches the limit; the dialog itself
                // does not block further toggles.
                if (session.selectedTargets.size >= FORWARD_MAX_TARGETS) {
                    Text(strings.capReached, style = MaterialTheme.typography.bodySmall)
                }
                // The note locks once a send is running or done, so the submitted text cannot
                // change afterwards.
                OutlinedTextField(
                    value = noteText,
                    onValueChange = {
                        noteText = it
                        onNoteChange(it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.note) },
                    enabled = !session.submitted && !session.submitting,
                )
                // The switch and its hint appear only when shouldOfferTranslateToggle approves the
                // source and current selection, so changing the selection can show or hide them.
                if (showTranslate) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            strings.translate,
                            modifier = Modifier.weight(1f),
                        )
                        Switch(
                            checked = session.translateBeforeSend,
                            onCheckedChange = onTranslateChange,
                            enabled = !session.submitted && !session.submitting,
                        )
                    }
                    Text(
                        strings.translateHint,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (session.submitted) {
                    Text(
                        strings.submittedLine,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                session.requestError?.let { code ->
                    Text(
                        desktopForwardErrorText(code, uiLanguage),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Cancel is always offered. Retry appears only after a submit that left a failure
                // and is disabled while a request runs. Submit disappears after submitting and
                // needs at least one selected target.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = onDismiss) { Text(strings.cancel) }
                    if (hasRetryableFailure) {
                        TextButton(
                            onClick = onRetryFailed,
                            enabled = !session.submitting,
                        ) {
                            Text(strings.retryFailed)
                        }
                    }
                    if (!session.submitted) {
                        TextButton(
                            onClick = onSubmit,
                            enabled = session.selectedTargets.isNotEmpty() && !session.submitting,
                        ) { Text(strings.submit) }
                    }
                }
            }
        }
    }
}

/**
 * Picks one text for a target's outcome, in this order: no result, delivered with AI info,
 * delivered without AI info, then failure.
 */
@Composable
internal fun ForwardTargetResultLine(result: ForwardTargetResultDto?, uiLanguage: String?) {
    val ai = result?.ai
    val text = when {
        // A missing result is reported with the "target_unreachable" error code rather than left
        // blank.
        result == null -> desktopForwardErrorText("target_unreachable", uiLanguage)
        result.ok && ai != null -> {
            val clientStatus = ai.status?.trim().orEmpty()
            val kind = ai.kind?.trim().orEmpty()
            // Blank kind or status parts are dropped before joining. For example, kind
            // "translate", status "done" and no error give "translate · done", and if all three
            // are empty the line is empty.
            listOfNotNull(
                kind.takeIf { it.isNotEmpty() },
                clientStatus.takeIf { it.isNotEmpty() },
                ai.error?.let { desktopForwardErrorText(it, uiLanguage) },
            ).joinToString(" · ")
        }
        // A blank or missing deliveredType falls back to the literal "ok".
        result.ok -> result.deliveredType?.takeIf { it.isNotBlank() } ?: "ok"
        else -> desktopForwardErrorText(result.error, uiLanguage)
    }
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        color = if (result?.ok == true) {
            MaterialTheme.colorScheme.onSurfaceVariant
        } else {
            MaterialTheme.colorScheme.error
        },
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}
