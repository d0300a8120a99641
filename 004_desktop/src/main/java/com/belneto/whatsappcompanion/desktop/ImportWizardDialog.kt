/*
 * Draws a step-by-step chat import wizard as one Compose AlertDialog. The title, body and buttons
 * are all chosen from the step held in ImportWizardState. The dialog keeps no state of its own:
 * each user action goes out through a callback, and the screen changes only when the caller
 * updates the state and passes it back in. Each step's body gets only the slice of state it shows,
 * and the Done step reads a separate outcome. The Next button is enabled by
 * canAdvanceImportWizard, and while state.busy is true the back, cancel and outside-dismiss paths
 * are disabled.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Stateless entry point. Loaded accounts, their loading and error flags, the general error and the
 * final outcome come in as parameters beside the state. Every button, card and field reports back
 * through the matching callback.
 */
@Composable
fun ImportWizardDialog(
    state: ImportWizardState,
    accounts: List<ImportAccountOption>,
    loadingAccounts: Boolean,
    accountsError: String?,
    error: String?,
    outcome: ImportWizardOutcome?,
    onDismiss: () -> Unit,
    onSelectSource: (ImportSource) -> Unit,
    onToggleAccount: (String) -> Unit,
    onPickExportFiles: () -> Unit,
    onSelectContents: (ImportContents) -> Unit,
    onPickDirectory: () -> Unit,
    onPasswordChange: (String) -> Unit,
    onPasswordAgainChange: (String) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onOpenFolder: () -> Unit
) {
    // While busy, a click outside the dialog or Escape is ignored, so the dialog cannot close in
    // the middle of a running step. Outside busy, it closes through the same onDismiss that the
    // cancel and finish buttons use.
    AlertDialog(
        onDismissRequest = { if (!state.busy) onDismiss() },
        title = { Text(importWizardTitle(state.step)) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Each step's body sits in a column capped at 420 dp and scrolled vertically, so a
                // long account or file list scrolls inside the dialog instead of growing it.
                when (state.step) {
                    ImportWizardStep.PickSource ->
                        PickSourceContent(state.source, onSelectSource)
                    ImportWizardStep.Branch -> BranchContent(
                        state = state,
                        accounts = accounts,
                        loadingAccounts = loadingAccounts,
                        accountsError = accountsError,
                        onToggleAccount = onToggleAccount,
                        onPickExportFiles = onPickExportFiles
                    )
                    ImportWizardStep.ArchiveContents ->
                        ArchiveContentsContent(state.contents, onSelectContents)
                    ImportWizardStep.SaveLocation ->
                        SaveLocationContent(state.saveDirectory, onPickDirectory)
                    ImportWizardStep.Encryption -> EncryptionContent(
                        state = state,
                        onPasswordChange = onPasswordChange,
                        onPasswordAgainChange = onPasswordAgainChange
                    )
                    ImportWizardStep.Done -> DoneContent(outcome, onOpenFolder)
                }
                // The general error is drawn under the body of whichever step is current, Done
                // included, so a failure stays visible after the caller moves to another step.
                if (error != null) {
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            if (state.step == ImportWizardStep.Done) {
                // On Done the confirm slot only closes the dialog; onNext is no longer reachable
                // from here.
                TextButton(onClick = onDismiss) { Text("完成") }
            } else {
                // Enabled is decided only by canAdvanceImportWizard(state). Busy handling here is
                // limited to the spinner below.
                TextButton(
                    enabled = canAdvanceImportWizard(state),
                    onClick = onNext
                ) {
                    // While busy, a small spinner and a 6 dp gap are drawn in front of the label
                    // inside the same button.
                    if (state.busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.size(6.dp))
                    }
                    // On the Encryption step the label reads as "start export", because pressing
                    // it there begins the run. Every earlier step reads as "next".
                    Text(if (state.step == ImportWizardStep.Encryption) "开始导出" else "下一步")
                }
            }
        },
        dismissButton = {
            when (state.step) {
                // The first step offers cancel, since there is no step to go back to, and Done
                // shows no second button. Every other step gets a back button wired to onBack.
                // Both buttons are disabled while busy.
                ImportWizardStep.PickSource ->
                    TextButton(enabled = !state.busy, onClick = onDismiss) { Text("取消") }
                ImportWizardStep.Done -> Unit
                else ->
                    TextButton(enabled = !state.busy, onClick = onBack) { Text("上一步") }
            }
        }
    )
}

/**
 * The when has no else branch, so adding a step does not compile until it gets a title here.
 */
fun importWizardTitle(step: ImportWizardStep): String = when (step) {
    ImportWizardStep.PickSource -> "导入聊天记录"
    ImportWizardStep.Branch -> "选择要导出的内容"
    ImportWizardStep.ArchiveContents -> "归档内容"
    ImportWizardStep.SaveLocation -> "保存到"
    ImportWizardStep.Encryption -> "加密"
    ImportWizardStep.Done -> "导出完成"
}

fun importSourceTitle(source: ImportSource): String = when (source) {
    ImportSource.WHATSAPP -> "WhatsApp"
    ImportSource.TELEGRAM -> "Telegram"
    ImportSource.WECHAT -> "微信"
    ImportSource.FLORE -> "Flore Chat"
}

/**
 * WhatsApp and Telegram share one subtitle meaning "connect via protocol". WeChat's subtitle means
 * "exported files only", and Flore's means "local data".
 */
fun importSourceSubtitle(source: ImportSource): String = when (source) {
    ImportSource.WHATSAPP, ImportSource.TELEGRAM -> "连接协议"
    ImportSource.WECHAT -> "仅导出文件"
    ImportSource.FLORE -> "本机数据"
}

/**
 * Cards come from IMPORT_SOURCES_V1 rather than from every ImportSource value. The selected source
 * is nullable, so before the first pick no card is highlighted.
 */
@Composable
private fun PickSourceContent(
    selected: ImportSource?,
    onSelect: (ImportSource) -> Unit
) {
    Text(
        text = "导入后会为每个账号生成一个加密归档文件",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) on each card splits the row width evenly. With four sources, each card gets a
        // quarter of the width less the 8 dp gaps.
        IMPORT_SOURCES_V1.forEach { source ->
            SourceCard(
                title = importSourceTitle(source),
                subtitle = importSourceSubtitle(source),
                selected = source == selected,
                modifier = Modifier.weight(1f),
                onClick = { onSelect(source) }
            )
        }
    }
}

/**
 * A selected card gets the secondaryContainer fill and a primary-coloured border; an unselected
 * one gets the surface fill and an outlineVariant border. The whole surface is clickable.
 */
@Composable
private fun SourceCard(
    title: String,
    subtitle: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = if (selected) {
            MaterialTheme.colorScheme.secondaryContainer
        } else {
            MaterialTheme.colorScheme.surface
        },
        border = BorderStroke(
            1.dp,
            if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
        )
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Switches on state.branch, not on the chosen source. Connected accounts and Flore accounts share
 * the account list, the WeChat branch collects exported files, and a null branch draws nothing.
 */
@Composable
private fun BranchContent(
    state: ImportWizardState,
    accounts: List<ImportAccountOption>,
    loadingAccounts: Boolean,
    accountsError: String?,
    onToggleAccount: (String) -> Unit,
    onPickExportFiles: () -> Unit
) {
    when (state.branch) {
        ImportBranch.CONNECTED_ACCOUNT, ImportBranch.FLORE_ACCOUNT -> {
            // Only the Flore branch adds a note that its data needs no connection and is archived
            // directly.
            if (state.branch == ImportBranch.FLORE_ACCOUNT) {
                Text(
                    text = "已经是我们自己的数据，不需要连接，直接归档。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            when {
                // The checks run in order: loading, then error, then an empty list, then the
                // accounts. So while accounts are reloading, a stale accountsError is hidden and
                // only the spinner shows.
                loadingAccounts -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("加载账号…", style = MaterialTheme.typography.bodySmall)
                }
                accountsError != null -> Text(
                    text = accountsError,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
                accounts.isEmpty() -> Text(
                    text = "没有已连接的账号",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                else -> accounts.forEach { option ->
                    AccountRow(
                        account = option,
                        selected = option.accountId in state.selectedAccountIds,
                        onClick = { onToggleAccount(option.accountId) }
                    )
                }
            }
        }
        // The WeChat branch asks for files through onPickExportFiles and never through an account.
        // The paths it lists come from state.droppedFilePaths.
        ImportBranch.WECHAT_FILE -> {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onPickExportFiles),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                Text(
                    text = "选择文件",
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Each chosen path gets one line and is cut with an ellipsis at the end, so long paths
            // may lose their file names.
            state.droppedFilePaths.forEach { path ->
                Text(
                    text = path,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(
                text = "我们不连接微信协议、不读本机数据库。只接受你自己导出的文件。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // With no branch set, the body of this step is empty apart from any general error.
        null -> Unit
    }
}

/**
 * The row and its RadioButton both call the same onClick, so a tap anywhere on the row toggles the
 * account. The status line appears only when statusLabel is non-null. It is drawn in the error
 * colour when the account is not connected.
 */
@Composable
private fun AccountRow(
    account: ImportAccountOption,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = account.label,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            account.statusLabel?.let { status ->
                Text(
                    text = status,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (account.connected) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.error
                    }
                )
            }
        }
    }
}

/**
 * Two fixed rows are compared against one ImportContents value, so exactly one row shows as
 * selected at a time. Choosing "chats + media" yields CHATS_AND_MEDIA; choosing "chat text only"
 * yields CHATS_ONLY.
 */
@Composable
private fun ArchiveContentsContent(
    selected: ImportContents,
    onSelect: (ImportContents) -> Unit
) {
    ContentsRow(
        label = "聊天 + 多媒体",
        hint = "文件更大，但图片、语音都在里面",
        selected = selected == ImportContents.CHATS_AND_MEDIA,
        onClick = { onSelect(ImportContents.CHATS_AND_MEDIA) }
    )
    ContentsRow(
        label = "只要聊天文字",
        hint = "文件小很多",
        selected = selected == ImportContents.CHATS_ONLY,
        onClick = { onSelect(ImportContents.CHATS_ONLY) }
    )
}

@Composable
private fun ContentsRow(
    label: String,
    hint: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            Text(
                text = hint,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * A null directory shows a "not chosen yet" placeholder in a muted colour. MiddleEllipsis keeps
 * both the start and the end of a long path visible.
 */
@Composable
private fun SaveLocationContent(directory: String?, onPickDirectory: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TextButton(onClick = onPickDirectory) { Text("选择目录") }
        Text(
            text = directory ?: "尚未选择",
            style = MaterialTheme.typography.bodySmall,
            color = if (directory == null) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            maxLines = 1,
            overflow = TextOverflow.MiddleEllipsis
        )
    }
    Text(
        text = "这份文件含你的完整聊天历史，由你自己保管。我们不会另外留副本。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Both fields are masked with PasswordVisualTransformation and send every keystroke to the caller.
 * The dialog never trims or checks the text itself.
 */
@Composable
private fun EncryptionContent(
    state: ImportWizardState,
    onPasswordChange: (String) -> Unit,
    onPasswordAgainChange: (String) -> Unit
) {
    OutlinedTextField(
        value = state.password,
        onValueChange = onPasswordChange,
        label = { Text("口令") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth()
    )
    // The mismatch flag turns on only once the second field is non-empty. For example, password
    // "abcdefgh" with an empty confirmation is not flagged, while "abcdefg" is flagged.
    OutlinedTextField(
        value = state.passwordAgain,
        onValueChange = onPasswordAgainChange,
        label = { Text("再次输入") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        isError = state.passwordAgain.isNotEmpty() && state.password != state.passwordAgain,
        modifier = Modifier.fillMaxWidth()
    )
    // Whatever importWizardBlocker reports for the current state is shown as one line of error
    // text. A null result shows nothing.
    importWizardBlocker(state)?.let { blocker ->
        Text(
            text = importWizardBlockerText(blocker),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.error
        )
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.errorContainer,
        shape = RoundedCornerShape(8.dp)
    ) {
        // This warning about keeping the password and recovery code, and about the 2 GB split
        // rule, is fixed text; nothing here enforces it.
        Text(
            text = "口令丢了就打不开。我们没有备份。记录在密码管理器里，把恢复码存到你信任的另一个地方。超过 2 GB 会自动按年 → 半年 → 季 → 月逐级拆成多卷。",
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onErrorContainer
        )
    }
}

/**
 * Each ImportWizardBlocker value has its own message. With no else branch, a new blocker value
 * does not compile until it gets text here.
 */
fun importWizardBlockerText(blocker: ImportWizardBlocker): String = when (blocker) {
    ImportWizardBlocker.NO_SOURCE -> "请先选择来源"
    ImportWizardBlocker.NO_ACCOUNT -> "请选择账号"
    ImportWizardBlocker.NO_EXPORT_FILE -> "请选择导出文件"
    ImportWizardBlocker.NO_DIRECTORY -> "请选择保存目录"
    ImportWizardBlocker.PASSWORD_TOO_SHORT -> "口令至少 8 位"
    ImportWizardBlocker.PASSWORDS_DIFFER -> "两次输入不一致"
}

/**
 * If outcome is still null, this returns before drawing anything. The Done step then shows only
 * its title, any error and the finish button.
 */
@Composable
private fun DoneContent(outcome: ImportWizardOutcome?, onOpenFolder: () -> Unit) {
    outcome ?: return
    // Each archive gets its label, then one line per file: the file name, the estimated size from
    // formatStorageBytes, and the message count followed by the "条" unit.
    outcome.archives.forEach { archive ->
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = archive.displayLabel,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium
            )
            archive.files.forEach { file ->
                Text(
                    text = "${file.fileName}  ·  ${formatStorageBytes(file.volume.estimatedBytes)}  ·  ${file.volume.messageCount} 条",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
    // The target directory is set in monospace so that the path can be read exactly.
    Text(
        text = outcome.directory,
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace
    )
    TextButton(onClick = onOpenFolder) { Text("打开文件夹") }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.errorContainer,
        shape = RoundedCornerShape(8.dp)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The recovery code is labelled as shown only this once. This composable only displays
            // outcome.recoveryCode and keeps no copy of it.
            Text(
                text = "恢复码（只显示这一次）",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onErrorContainer
            )
            Text(
                text = outcome.recoveryCode,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onErrorContainer
            )
        }
    }
    // Repeats the 2 GB split note from the encryption step, so it is still visible next to the
    // list of volumes.
    Text(
        text = "超过 2 GB 会自动按年 → 半年 → 季 → 月逐级拆成多卷。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
