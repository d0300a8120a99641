/*
 * Shows the linked accounts in one dialog and composes up to three confirmation dialogs beside it,
 * each driven by its own flow object. The [flow] passed in handles disconnecting, and two flows
 * remembered here handle delete-with-history and history transfer. Rows only report session ids to
 * those flows. Each flow's confirm call receives the ids and the matching DesktopChatState action
 * to run. Lists, busy flags, errors and results are read from DesktopChatState on each
 * composition. The pairing dialog at the end is composed regardless of the overview's stage.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.AccountSession

/**
 * The linked accounts, opened from the main menu: each row shows the account's state and the
 * actions [accountRowActions] gives it (disconnect, delete with history, WhatsApp pairing,
 * Telegram login) plus moving staged history into another account. [flow] holds whether the
 * dialog is open (Overview) and the disconnect confirmation. The WhatsApp pairing dialog is shown
 * from here too; the Telegram login dialog is shown by the window.
 */
@Composable
internal fun AccountManagementDialog(
    state: DesktopChatState,
    flow: AccountDisconnectFlow,
) {
    // Remembered without keys, so these two flows keep their stage while this composable stays in
    // composition, unlike [flow], which the caller owns.
    val deleteHistoryFlow = remember { AccountDeleteHistoryFlow() }
    val adoptStagingFlow = remember { AdoptStagingFlow() }

    // Any stage but Hidden keeps the overview composed, so while the disconnect confirmation shows
    // (stage Confirm) the list is composed too.
    if (flow.stage != AccountDisconnectStage.Hidden) {
        // Both the dismiss request and the close button call dismiss on all three flows, not only
        // on [flow]. The confirm button starts pairing with a null session id, unlike the per-row
        // connect button, which passes the row's id.
        AlertDialog(
            onDismissRequest = {
                flow.dismiss()
                deleteHistoryFlow.dismiss()
                adoptStagingFlow.dismiss()
            },
            confirmButton = {
                TextButton(onClick = { state.openWhatsAppPairing(null) }) { Text("添加 WhatsApp 账号") }
            },
            dismissButton = {
                TextButton(onClick = {
                    flow.dismiss()
                    deleteHistoryFlow.dismiss()
                    adoptStagingFlow.dismiss()
                }) { Text(UiText.Close) }
            },
            title = { Text(UiText.AccountManagement) },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The spinner does not replace the list: sessions already in state still
                    // render below it while a load runs.
                    if (state.loadingAccountSessions) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    }
                    state.accountSessionsError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // The empty-state text needs all three conditions, so an empty list during
                    // loading or after an error shows only the spinner or the error.
                    if (!state.loadingAccountSessions && state.accountSessionsError == null && state.accountSessions.isEmpty()) {
                        Text("还没有关联的账号。")
                    }
                    // The outcome of the last history transfer, as lines from
                    // adoptStagingResultLines, and its error sit above the rows for as long as
                    // state holds them.
                    state.adoptStagingResult?.let { result ->
                        adoptStagingResultLines(result).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                    state.adoptStagingError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // Each row only reports a session id, and the flows decide what gets
                    // confirmed; a divider follows every row, the last one included.
                    state.accountSessions.forEach { session ->
                        AccountRow(
                            state = state,
                            session = session,
                            onDisconnect = flow::request,
                            onDeleteHistory = deleteHistoryFlow::request,
                            onAdoptStaging = { adoptStagingFlow.request(it) },
                        )
                        HorizontalDivider()
                    }
                }
            },
        )
    }

    // Composed after the overview, so with stage Confirm both dialogs are in the composition. The
    // target id is read once here and handed to confirm together with state::disconnectAccount.
    if (flow.stage == AccountDisconnectStage.Confirm) {
        val sessionId = flow.targetSessionId.orEmpty()
        AlertDialog(
            onDismissRequest = flow::cancelConfirmation,
            confirmButton = {
                TextButton(onClick = { flow.confirm(sessionId, state::disconnectAccount) }) { Text("断开") }
            },
            dismissButton = { TextButton(onClick = flow::cancelConfirmation) { Text(CANCEL) } },
            title = { Text("断开账号") },
            text = { Text("要断开此账号的连接吗？") },
        )
    }

    // Keyed on its own flow's stage rather than on [flow]; the session id and
    // state::deleteHistoryAccount reach the state only through deleteHistoryFlow.confirm.
    if (deleteHistoryFlow.stage == AccountDeleteHistoryStage.Confirm) {
        val sessionId = deleteHistoryFlow.targetSessionId.orEmpty()
        AlertDialog(
            onDismissRequest = deleteHistoryFlow::cancelConfirmation,
            confirmButton = {
                TextButton(onClick = { deleteHistoryFlow.confirm(sessionId, state::deleteHistoryAccount) }) {
                    Text(DELETE, color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = deleteHistoryFlow::cancelConfirmation) { Text(CANCEL) } },
            title = { Text(DELETE_HISTORY_ACCOUNT) },
            text = { Text(DELETE_HISTORY_ACCOUNT_MESSAGE) },
        )
    }

    if (adoptStagingFlow.stage == AdoptStagingStage.Confirm) {
        val sourceSessionId = adoptStagingFlow.sourceSessionId.orEmpty()
        val targetSessionId = adoptStagingFlow.targetSessionId
        // The source is looked up again in the current list on every composition. If it is no
        // longer there, source is null, targets is empty and the no-target text shows.
        val source = state.accountSessions.firstOrNull { it.sessionId == sourceSessionId }
        val targets = source?.let { adoptTargetCandidates(state.accountSessions, it) }.orEmpty()
        // Confirm stays disabled until a target is chosen and while any transfer is busy, so this
        // button never passes a null target through orEmpty.
        AlertDialog(
            onDismissRequest = adoptStagingFlow::cancel,
            confirmButton = {
                TextButton(
                    onClick = { adoptStagingFlow.confirm(sourceSessionId, targetSessionId.orEmpty(), state::adoptStaging) },
                    enabled = targetSessionId != null && !state.adoptStagingBusy,
                ) { Text("转移") }
            },
            dismissButton = { TextButton(onClick = adoptStagingFlow::cancel) { Text(CANCEL) } },
            title = { Text("转移历史记录") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("选择接收这些聊天历史的账号：")
                    if (targets.isEmpty()) {
                        Text("没有可接收的已连接账号。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The selection is held by adoptStagingFlow rather than local state: each
                    // radio compares with its targetSessionId, and selectTarget changes it.
                    targets.forEach { target ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = target.sessionId == targetSessionId,
                                onClick = { adoptStagingFlow.selectTarget(target.sessionId) },
                            )
                            // Each candidate is labelled with the same title as its row plus its
                            // phone label.
                            Text(accountRowTitle(target) + " · " + accountPhoneLabel(target.phoneJid))
                        }
                    }
                }
            },
        )
    }

    // Composed on every pass, outside the overview's stage check, so whether pairing shows depends
    // only on the flow and values taken from state. Each callback goes straight to
    // DesktopChatState.
    WhatsAppPairingDialog(
        flow = state.whatsappPairingFlow,
        sessionId = state.whatsappPairingSessionId,
        createsSession = state.whatsappPairingCreatesSession,
        pairingCode = state.whatsappPairingCode,
        expiresAt = state.whatsappPairingExpiresAt,
        onDismiss = state::dismissWhatsAppPairing,
        onSubmit = state::submitWhatsAppPairing,
        onConfirmTakeover = state::confirmWhatsAppPairingTakeover,
        onCancelTakeover = state::cancelWhatsAppPairingTakeover,
        onRetry = state::retryWhatsAppPairing,
        onCodeExpired = state::expireWhatsAppPairingCode,
    )
}

/**
 * Shows one account: its title, identity line, an optional status line and its buttons.
 * accountRowActions decides which buttons appear, except history transfer, which
 * shouldShowAdoptStaging decides from the sessions that have staged history.
 */
@Composable
private fun AccountRow(
    state: DesktopChatState,
    session: AccountSession,
    onDisconnect: (String) -> Unit,
    onDeleteHistory: (String) -> Unit,
    onAdoptStaging: (String) -> Unit,
) {
    val actions = accountRowActions(session)
    val sessionId = session.sessionId
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(accountRowTitle(session), style = MaterialTheme.typography.titleSmall)
        Text(
            accountIdentityLine(session.channelType, session.phoneJid),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The status line joins the connection text and the formatted last sync time with a middle
        // dot.
        if (actions.showStatusLine) {
            Text(
                accountConnectionStatusText(session) + " · " + formatAccountSyncTime(session.lastSyncedAt),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            if (actions.showWhatsAppConnect) {
                TextButton(onClick = { state.openWhatsAppPairing(sessionId) }) { Text("连接 WhatsApp") }
            }
            if (actions.showTelegramLogin) {
                TextButton(onClick = { state.openTelegramLogin(sessionId) }) { Text("Telegram 登录") }
            }
            // The transfer button is disabled while any transfer is busy, since adoptStagingBusy
            // is one flag shared by all rows.
            if (shouldShowAdoptStaging(session, state.sessionsWithStaging)) {
                TextButton(onClick = { onAdoptStaging(sessionId) }, enabled = !state.adoptStagingBusy) { Text("转移历史记录") }
            }
            // Disconnect and delete are disabled per session, by membership in the in-progress id
            // sets, so other rows stay usable in the meantime.
            if (actions.showDisconnect) {
                TextButton(
                    onClick = { onDisconnect(sessionId) },
                    enabled = sessionId !in state.disconnectingAccountIds,
                ) { Text("断开") }
            }
            if (actions.showDeleteHistory) {
                TextButton(
                    onClick = { onDeleteHistory(sessionId) },
                    enabled = sessionId !in state.deletingHistoryAccountIds,
                ) { Text(DELETE_HISTORY_ACCOUNT, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

/** The account's own name, else its channel's label. */
private fun accountRowTitle(session: AccountSession): String =
    session.displayName?.trim()?.takeIf { it.isNotEmpty() } ?: accountChannelLabel(session.channelType)
