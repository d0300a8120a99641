/*
 * Renders the dialog that links a WhatsApp account by phone-number pairing code, choosing what to
 * show from flow.stage. Idle shows nothing, TakeoverConfirm hands off to a separate confirmation
 * dialog, and every other stage shares one AlertDialog whose buttons, title and body all branch on
 * the same stage. The phone number and optional display name are held locally and only leave
 * through onSubmit. Stage changes happen only through the callbacks, so the caller must advance
 * flow. While a code is on screen, a one-second ticker refreshes the countdown and calls
 * onCodeExpired when it runs out.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.normalizeWhatsAppPairingPhone
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Dialog that drives the WhatsApp pairing-code flow.
 *
 * Stages:
 *  - idle             → nothing is shown
 *  - takeover-confirm → confirm deleting existing WhatsApp credentials
 *  - enter-phone      → phone number (and optional display name) input
 *  - requesting       → waiting for the pairing code
 *  - show-code / connecting → user sees the pairing code, enters it on the phone
 *  - done             → success view
 *  - failed           → error view with retry
 *
 * All state is driven by [flow] (WhatsAppPairingFlow) and the [pairingCode]/[expiresAt]
 * params.
 */
@Composable
fun WhatsAppPairingDialog(
    flow: WhatsAppPairingFlow,
    sessionId: String?,
    createsSession: Boolean,
    pairingCode: String?,
    expiresAt: String?,
    onDismiss: () -> Unit,
    onSubmit: (String, String?) -> Unit,
    onConfirmTakeover: () -> Unit,
    onCancelTakeover: () -> Unit,
    onRetry: () -> Unit,
    onCodeExpired: () -> Unit,
) {
    // Returning here, before any remember call, drops the state remembered below while the dialog
    // is Idle or confirming a takeover. The phone and name fields therefore start empty when the
    // form reappears.
    if (flow.stage == PairingStage.Idle) return

    // The takeover confirmation replaces the main dialog rather than stacking on it. The return
    // ensures only one AlertDialog is shown at a time.
    if (flow.stage == PairingStage.TakeoverConfirm) {
        WhatsAppTakeoverConfirmation(
            message = flow.takeoverMessage.orEmpty(),
            onCancel = onCancelTakeover,
            onConfirm = onConfirmTakeover,
        )
        return
    }

    // Keyed on sessionId and createsSession, so switching the target session, or switching between
    // add and connect modes, clears the typed input.
    var phoneNumber by remember(sessionId, createsSession) { mutableStateOf("") }
    var displayName by remember(sessionId, createsSession) { mutableStateOf("") }
    // This snapshot of the clock only exists to trigger recomposition of the countdown. Keying it
    // on expiresAt re-reads the current time whenever a new code arrives.
    var nowEpochSeconds by remember(expiresAt) { mutableLongStateOf(Instant.now().epochSecond) }

    // Connecting still shows the code, so the countdown keeps running while the app waits for the
    // phone to link.
    val codeVisible = flow.stage == PairingStage.ShowCode || flow.stage == PairingStage.Connecting
    val now = Instant.ofEpochSecond(nowEpochSeconds)
    // Recomputed on every recomposition from the ticking snapshot. A null result hides the
    // remaining-time line in the body.
    val secondsRemaining = pairingSecondsRemaining(expiresAt, now)

    // Countdown timer — stops automatically when code expires
    LaunchedEffect(codeVisible, expiresAt) {
        // No ticker runs without a visible code or a known expiry. Because the effect is keyed on
        // codeVisible and expiresAt, it is cancelled when the code leaves the screen and restarted
        // when a new code arrives.
        if (!codeVisible || expiresAt == null) return@LaunchedEffect
        while (true) {
            delay(1_000)
            // Writing this state is what makes the dialog recompose each second. For example, an
            // expiresAt 60 s ahead gives about 60 updates of the remaining-time text.
            nowEpochSeconds = Instant.now().epochSecond
            // The check reads the clock directly through the one-argument call rather than the
            // snapshot. onCodeExpired fires at most once per effect run, and the loop then ends;
            // what happens next is up to the caller.
            if (pairingSecondsRemaining(expiresAt) == 0L) {
                onCodeExpired()
                return@LaunchedEffect
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            when (flow.stage) {
                // Submit is enabled only when normalizeWhatsAppPairingPhone accepts the input, yet
                // the raw text is what gets passed on. The display name is trimmed, and a blank
                // one becomes null.
                PairingStage.EnterPhone -> TextButton(
                    onClick = { onSubmit(phoneNumber, displayName.trim().takeIf { it.isNotEmpty() }) },
                    enabled = normalizeWhatsAppPairingPhone(phoneNumber) != null,
                ) { Text("发送配对码") }
                // No confirm action exists while a code is shown; the dialog waits for the caller
                // to move the stage on.
                PairingStage.ShowCode, PairingStage.Connecting -> Unit
                PairingStage.Failed -> TextButton(onClick = onRetry) { Text("重试") }
                PairingStage.Done -> TextButton(onClick = onDismiss) { Text("完成") }
                PairingStage.Requesting -> Unit
                PairingStage.Idle -> Unit
                PairingStage.TakeoverConfirm -> Unit
            }
        },
        dismissButton = {
            if (flow.stage != PairingStage.Done) {
                // Cancel appears in every visible stage except Done, where the confirm button
                // already calls onDismiss.
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        },
        title = {
            Text(
                when (flow.stage) {
                    // The title distinguishes adding a new account from connecting an existing
                    // session.
                    PairingStage.EnterPhone -> if (createsSession) "添加 WhatsApp 账号" else "连接 WhatsApp"
                    PairingStage.Requesting -> "正在获取配对码"
                    PairingStage.ShowCode, PairingStage.Connecting -> "WhatsApp 配对码"
                    PairingStage.Failed -> "连接失败"
                    PairingStage.Done -> "连接成功"
                    PairingStage.Idle, PairingStage.TakeoverConfirm -> ""
                }
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                when (flow.stage) {
                    PairingStage.EnterPhone -> {
                        // The display-name field appears only when a session is being created.
                        // Otherwise displayName stays empty, so onSubmit receives null for it.
                        if (createsSession) {
                            OutlinedTextField(
                                value = displayName,
                                onValueChange = { displayName = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("显示名称（可选）") },
                                singleLine = true,
                            )
                        }
                        OutlinedTextField(
                            value = phoneNumber,
                            onValueChange = { phoneNumber = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("WhatsApp 手机号") },
                            supportingText = { Text("使用国际格式，例如 15550100199") },
                            singleLine = true,
                        )
                        Text(
                            "注意：该号码如果已在其它设备登录，在这里配对后旧设备会被踢下线。",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Any message carried by flow is shown as an error under the fixed
                        // warning, for example after an earlier attempt.
                        flow.message?.let {
                            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    PairingStage.Requesting -> {
                        PairingProgressRow("正在等待服务端生成配对码…")
                    }
                    PairingStage.ShowCode, PairingStage.Connecting -> {
                        // A null code renders as an empty headline rather than failing.
                        Text(
                            pairingCode.orEmpty(),
                            style = MaterialTheme.typography.headlineLarge,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "在手机 WhatsApp 中打开「已链接的设备」→「链接设备」→「改用电话号码链接」，然后输入这个码。",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        if (secondsRemaining != null) {
                            Text(
                                "剩余有效时间：${secondsRemaining}s",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        PairingProgressRow("等待 WhatsApp 连接…")
                    }
                    PairingStage.Failed -> {
                        // Falls back to a generic text when the flow carries no message.
                        Text(flow.message ?: "WhatsApp pairing failed.", color = MaterialTheme.colorScheme.error)
                    }
                    PairingStage.Done -> {
                        Text("WhatsApp 账号已连接。")
                    }
                    PairingStage.Idle, PairingStage.TakeoverConfirm -> Unit
                }
            }
        },
    )
}

@Composable
private fun WhatsAppTakeoverConfirmation(
    message: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Initial focus is placed on Cancel, not on the button that deletes the old credentials.
    // LaunchedEffect(Unit) requests it once, when the confirmation enters composition.
    val cancelFocusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { cancelFocusRequester.requestFocus() }
    // Dismissing the dialog from outside counts as cancelling, never as confirming the takeover.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("删除旧凭据并重新配对") }
        },
        dismissButton = {
            TextButton(
                onClick = onCancel,
                modifier = Modifier.focusRequester(cancelFocusRequester),
            ) { Text("取消") }
        },
        title = { Text("重新配对需要确认") },
        text = { Text(message) },
    )
}

@Composable
private fun PairingProgressRow(text: String) {
    // Shows a small spinner beside a label. It is used both while the code is being requested and
    // while the app waits for the connection.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
        )
        Text(text, style = MaterialTheme.typography.bodySmall)
    }
}
