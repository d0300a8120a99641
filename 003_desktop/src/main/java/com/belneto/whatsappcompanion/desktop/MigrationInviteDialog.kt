/*
 * Shows a dialog for a migration invite held in DesktopChatState. The fields that are set decide
 * the stage. With no preview yet, the confirm button fetches one from the typed input. With a
 * preview, it claims the invite. Once a chat is claimed, the input is hidden and the confirm
 * button only closes. Actions run through callback objects remembered per state, and closing
 * clears state.migrationInvite.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Accepting a migration invite: paste the link, preview who sent it, then claim it; the claimed
 * chat opens in the list.
 */
@Composable
internal fun MigrationInviteDialog(state: DesktopChatState, invite: MigrationInviteUiState) {
    // Any busy action disables the input and the confirm button, but Close stays usable.
    val busy = invite.busyAction != null
    // Clearing the invite from the state is the only way this dialog ends; Done, Close and outside
    // clicks all use it.
    val onClose = { state.migrationInvite = null }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(UiText.MigrationInvite) },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The link field is hidden once the invite is claimed and stays visible while a
                // preview is shown.
                if (invite.claimedChatId == null) {
                    OutlinedTextField(
                        value = invite.input,
                        onValueChange = remember(state) { UpdateMigrationInviteInputCallback(state) },
                        label = { Text("邀请链接") },
                        enabled = !busy,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The preview shows who invited the user and the invite status, and the expiry
                // time only when one is present.
                invite.preview?.let { preview ->
                    Text("${preview.inviterDisplayName} 邀请你到 Flore Chat 继续聊")
                    Text("状态：${preview.status}", style = MaterialTheme.typography.bodySmall)
                    preview.expiresAt?.let { Text("过期时间：$it", style = MaterialTheme.typography.bodySmall) }
                }
                // The claimed name and the error are shown independently, so both can appear
                // together.
                invite.claimedPeerName?.let { Text("已和 $it 在 Flore Chat 接上。") }
                invite.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            when {
                // The order of the checks matters: a claimed chat wins over a preview, and without
                // a preview, Preview needs non-blank input.
                invite.claimedChatId != null -> TextButton(onClick = onClose) { Text("完成") }
                invite.preview != null -> TextButton(
                    onClick = remember(state) { ClaimMigrationInviteCallback(state) },
                    enabled = !busy,
                ) { Text("接受邀请") }
                else -> TextButton(
                    onClick = remember(state) { PreviewMigrationInviteCallback(state) },
                    enabled = !busy && invite.input.isNotBlank(),
                ) { Text("预览") }
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("关闭") } },
    )
}
