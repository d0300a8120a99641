/*
 * Drives one conversation migration through two phases keyed on migrationId. With no id yet, the
 * invite text, the first message and the context scope can be edited, and "准备" prepares the
 * migration. Once an id exists, the fields lock and the dialog shows status lines and the AI
 * context capsule. It then offers refresh, context confirmation and invite dispatch. While any
 * action is running, busyAction blocks every edit and button.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Moving the open chat to Flore Chat: the invite and first-message texts and the context
 * scope until the migration is prepared, then its status, the AI context (relationship, tone and
 * preferences) to confirm, and the invite to dispatch.
 */
@Composable
internal fun ConversationMigrationDialog(state: DesktopChatState, migration: ConversationMigrationUiState) {
    // The callback takes the invite, the first message and the scope in that order. Each field
    // passes only its own value and null for the others, which are left unchanged.
    val onUpdateDraft = remember(state) { UpdateConversationMigrationDraftCallback(state) }
    val onClose = remember(state) { CloseConversationMigrationCallback(state) }
    val busy = migration.busyAction != null
    // A prepared migration whose context has not been read yet loads it at once.
    LaunchedEffect(state, migration.migrationId) { refreshConversationMigrationIfNeeded(state) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("迁移到 Flore Chat：${migration.sourceTitle}") },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Drafts are editable only before preparing and while idle; after an id is
                // assigned they are frozen as sent.
                val editable = migration.migrationId == null && !busy
                OutlinedTextField(
                    value = migration.inviteMessage,
                    onValueChange = { onUpdateDraft(it, null, null) },
                    label = { Text("邀请文案") },
                    enabled = editable,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = migration.firstFloreMessage,
                    onValueChange = { onUpdateDraft(null, it, null) },
                    label = { Text("进入 Flore Chat 后的第一条消息") },
                    enabled = editable,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = migration.contextScope,
                    onValueChange = { onUpdateDraft(null, null, it) },
                    label = { Text("上下文范围") },
                    enabled = editable,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Status lines exist only for a prepared migration. Send status, invite status and
                // expiry each appear only when present.
                if (migration.migrationId != null) {
                    Text("状态：${migration.status} · 上下文：${migration.contextStatus}")
                    migration.sendStatus?.let { Text("发送：$it") }
                    migration.inviteStatus?.let { Text("邀请：$it") }
                    migration.expiresAt?.let { Text("过期时间：$it") }
                }
                val context = migration.context
                // The capsule section needs both a loaded context and its capsule. List sections
                // are skipped when empty, and their items are joined with "；".
                context?.capsule?.let { capsule ->
                    Text("AI 上下文（${context.sourceMessageCount} 条消息）", style = MaterialTheme.typography.titleSmall)
                    Text("关系：${capsule.relationship}")
                    capsule.sharedHistory.forEach { Text("· $it", style = MaterialTheme.typography.bodySmall) }
                    if (capsule.communicationPreferences.isNotEmpty()) {
                        Text("语气与偏好：${capsule.communicationPreferences.joinToString("；")}")
                    }
                    if (capsule.openLoops.isNotEmpty()) Text("待回应：${capsule.openLoops.joinToString("；")}")
                    if (capsule.sensitiveBoundaries.isNotEmpty()) Text("敏感边界：${capsule.sensitiveBoundaries.joinToString("；")}")
                }
                // The error line is shown in either phase, below everything else.
                migration.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // With no migration id, "准备" is the only action; the other three appear only after
                // preparing.
                if (migration.migrationId == null) {
                    TextButton(onClick = remember(state) { PrepareConversationMigrationCallback(state) }, enabled = !busy) { Text("准备") }
                } else {
                    TextButton(onClick = remember(state) { RefreshConversationMigrationCallback(state) }, enabled = !busy) { Text("刷新") }
                    // Confirming needs a loaded capsule and a contextStatus other than the exact
                    // string "confirmed". For example, "confirmed" disables the button, while any
                    // other value, including an empty one, leaves it enabled.
                    TextButton(
                        onClick = remember(state) { ConfirmConversationMigrationContextCallback(state) },
                        enabled = !busy && migration.context?.capsule != null && migration.contextStatus != "confirmed",
                    ) { Text("确认上下文") }
                    // Dispatch is enabled whenever nothing is busy, whether or not the context has
                    // been confirmed.
                    TextButton(onClick = remember(state) { DispatchConversationMigrationInviteCallback(state) }, enabled = !busy) { Text("发送邀请") }
                }
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("关闭") } },
    )
}
