/*
 * Renders a four-step wizard dialog that takes a Telegram Desktop export from directory choice
 * through preview and account choice to confirmation. It also supplies pure helpers that turn
 * parsed export, session, quota and upload-result data into display text. The caller owns all
 * state: the current step, the parsing and uploading flags, the selections and the errors. The
 * dialog only reads that state and reports clicks through its callbacks. Both the step content and
 * the confirm and dismiss buttons are chosen by `when (step)`, and a button is enabled only when
 * the data the next step needs is present.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belneto.whatsappcompanion.AccountSession
import com.belneto.whatsappcompanion.TELEGRAM_STAGING_MAX_MESSAGES_PER_BATCH
import com.belneto.whatsappcompanion.TelegramExportAuthor
import com.belneto.whatsappcompanion.TelegramExportChat
import com.belneto.whatsappcompanion.TelegramExportMediaKind
import com.belneto.whatsappcompanion.TelegramStageResult
import com.belneto.whatsappcompanion.TelegramStorageQuota

import kotlin.math.max

/**
 * Every export type other than "saved_messages" makes the user pick which author is themselves.
 * This check both shows the author list in Preview and gates that step's Next button.
 */
internal fun telegramImportRequiresSelfPick(chat: TelegramExportChat): Boolean = chat.exportType != "saved_messages"

/**
 * The name is trimmed first, so a null or whitespace-only name falls back to fromId and then to a
 * fixed placeholder. For example, name "  " with fromId "user42" yields "user42".
 */
internal fun telegramAuthorDisplayName(author: TelegramExportAuthor): String =
    author.name?.trim().orEmpty().ifEmpty { author.fromId ?: "未知" }

/**
 * Blank values count as missing, so a blank display name falls through to phoneJid. The final
 * fallback, sessionId, is returned as-is even if blank.
 */
internal fun accountSessionTitle(session: AccountSession): String =
    session.displayName?.takeIf { it.isNotBlank() }
        ?: session.phoneJid?.takeIf { it.isNotBlank() }
        ?: session.sessionId

// Ceiling division into batches of 2000 messages, never fewer than one batch.
internal fun telegramImportBatchCount(messageCount: Int): Int =
    max(1, (messageCount + TELEGRAM_STAGING_MAX_MESSAGES_PER_BATCH - 1) / TELEGRAM_STAGING_MAX_MESSAGES_PER_BATCH)

/**
 * Uses binary units of 1024 bytes per KB. GB values get one decimal and MB values are rounded to
 * whole numbers, while KB uses integer division and truncates. For example, 1,572,864 bytes is 1.5
 * MB and prints "2 MB", and anything under 1024 bytes prints "0 KB".
 */
internal fun formatStorageBytes(bytes: Long): String {
    val mb = 1024.0 * 1024
    val gb = mb * 1024
    return when {
        // Locale.US keeps '.' as the decimal separator whatever the system locale is.
        bytes >= gb -> String.format(java.util.Locale.US, "%.1f GB", bytes / gb)
        bytes >= mb -> String.format(java.util.Locale.US, "%.0f MB", bytes / mb)
        else -> "${bytes / 1024} KB"
    }
}

/**
 * Counts as media every message whose mediaKind is anything but NONE. The skipped-message line is
 * added only when at least one of the two skip counters is positive.
 */
internal fun telegramImportPreviewLines(chat: TelegramExportChat): List<String> = buildList {
    val mediaCount = chat.messages.count { it.mediaKind != TelegramExportMediaKind.NONE }
    add("解析到 ${chat.messages.size} 条消息(含媒体 $mediaCount 条)")
    if (chat.skippedServiceCount > 0 || chat.skippedUnsupportedCount > 0) {
        add("已跳过 service ${chat.skippedServiceCount} 条 / 不支持 ${chat.skippedUnsupportedCount} 条")
    }
}

/**
 * Returns three label lines in a fixed order: target account, message count, batch count.
 */
internal fun telegramImportConfirmLines(sessionTitle: String, messageCount: Int, batchCount: Int): List<String> = listOf(
    "目标账号:$sessionTitle",
    "消息数:$messageCount",
    "批次数:$batchCount",
)

/**
 * Returns a header line plus one line giving used space, the limit and the space this import
 * projects to need, each formatted through formatStorageBytes.
 */
internal fun telegramImportQuotaLines(quota: TelegramStorageQuota): List<String> = listOf(
    "存储空间不足",
    "已用 ${formatStorageBytes(quota.currentBytes)} / 上限 ${formatStorageBytes(quota.limitBytes)},本次导入需要 ${formatStorageBytes(quota.projectedBytes)}",
)

/**
 * A null stagedMessages shows a generic "server received" line instead of a count. A count of zero
 * is still shown as a count.
 */
internal fun telegramImportResultLines(result: TelegramStageResult): List<String> = buildList {
    add("导入完成")
    result.stagedMessages?.let { add("已上传 $it 条消息") } ?: add("服务器已接收")
}

@Composable
fun TelegramImportWizardDialog(
    step: TelegramImportWizardStep,
    exportDirPath: String?,
    parsing: Boolean,
    parseError: String?,
    parsedChat: TelegramExportChat?,
    selectedSelfFromId: String?,
    sessions: List<AccountSession>,
    loadingSessions: Boolean,
    sessionsError: String?,
    targetSessionId: String?,
    uploading: Boolean,
    uploadError: String?,
    quotaError: TelegramStorageQuota?,
    uploadResult: TelegramStageResult?,
    onDismiss: () -> Unit,
    onPickDirectory: () -> Unit,
    onSelectSelf: (String) -> Unit,
    onAdvanceToSessions: () -> Unit,
    onSelectSession: (String) -> Unit,
    onAdvanceToConfirm: () -> Unit,
    onBack: () -> Unit,
    onConfirmUpload: () -> Unit,
) {
    // While uploading, outside-click and Escape dismissal is ignored, so the dialog cannot be
    // closed that way mid-upload.
    val locked = uploading
    AlertDialog(
        onDismissRequest = { if (!locked) onDismiss() },
        title = { Text("从 Telegram 导入") },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Only the current step's content is in composition. Remembered state such as the
                // scroll position of a list is therefore reset when the user leaves a step and
                // comes back.
                when (step) {
                    TelegramImportWizardStep.PickDirectory -> TelegramImportPickDirectoryContent(
                        exportDirPath = exportDirPath,
                        parsing = parsing,
                        parseError = parseError,
                    )
                    TelegramImportWizardStep.Preview -> TelegramImportPreviewContent(
                        parsedChat = parsedChat,
                        selectedSelfFromId = selectedSelfFromId,
                        onSelectSelf = onSelectSelf,
                    )
                    TelegramImportWizardStep.PickSession -> TelegramImportPickSessionContent(
                        sessions = sessions,
                        loadingSessions = loadingSessions,
                        sessionsError = sessionsError,
                        targetSessionId = targetSessionId,
                        onSelectSession = onSelectSession,
                    )
                    TelegramImportWizardStep.Confirm -> TelegramImportConfirmContent(
                        parsedChat = parsedChat,
                        sessions = sessions,
                        targetSessionId = targetSessionId,
                        uploading = uploading,
                        uploadError = uploadError,
                        quotaError = quotaError,
                        uploadResult = uploadResult,
                    )
                }
            }
        },
        confirmButton = {
            when (step) {
                TelegramImportWizardStep.PickDirectory -> {
                    // Disabled while parsing, so a second directory pick cannot start during a
                    // running parse. The spinner is drawn inside the button ahead of its label.
                    TextButton(onClick = onPickDirectory, enabled = !parsing) {
                        if (parsing) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.size(6.dp))
                        }
                        Text("选择目录…")
                    }
                }
                // Next needs a parsed chat and, unless the export is saved messages, a chosen self
                // id. The null check also smart-casts parsedChat for the helper call.
                TelegramImportWizardStep.Preview -> TextButton(
                    onClick = onAdvanceToSessions,
                    enabled = parsedChat != null &&
                        (!telegramImportRequiresSelfPick(parsedChat) || selectedSelfFromId != null),
                ) { Text("下一步") }
                // Stays disabled while sessions load, even if a targetSessionId is already set
                // from an earlier visit.
                TelegramImportWizardStep.PickSession -> TextButton(
                    onClick = onAdvanceToConfirm,
                    enabled = targetSessionId != null && !loadingSessions,
                ) { Text("下一步") }
                // Once a result exists, this slot becomes a finish button that calls onDismiss, so
                // the upload cannot be started again from here.
                TelegramImportWizardStep.Confirm -> {
                    if (uploadResult != null) {
                        TextButton(onClick = onDismiss) { Text("完成") }
                    } else {
                        // Needs a parsed chat and a target session, and is disabled during an
                        // upload to block a duplicate submit.
                        TextButton(
                            onClick = onConfirmUpload,
                            enabled = !uploading && parsedChat != null && targetSessionId != null,
                        ) {
                            if (uploading) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                                Spacer(Modifier.size(6.dp))
                            }
                            Text("确认导入")
                        }
                    }
                }
            }
        },
        dismissButton = {
            when (step) {
                // Only the first step offers Cancel, and it is disabled while parsing. Preview and
                // PickSession always get an enabled Back button.
                TelegramImportWizardStep.PickDirectory ->
                    TextButton(onClick = onDismiss, enabled = !parsing) { Text("取消") }
                // On Confirm, Back is hidden after a successful upload and disabled while one
                // runs.
                TelegramImportWizardStep.Confirm -> if (uploadResult == null) {
                    TextButton(onClick = onBack, enabled = !uploading) { Text("上一步") }
                }
                else -> TextButton(onClick = onBack) { Text("上一步") }
            }
        },
    )
}

@Composable
private fun TelegramImportPickDirectoryContent(
    exportDirPath: String?,
    parsing: Boolean,
    parseError: String?,
) {
    Text("选择 Telegram Desktop 的导出目录(包含 result.json)", style = MaterialTheme.typography.bodyMedium)
    exportDirPath?.let {
        Text("已选择:$it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    if (parsing) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Text("解析中…", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    // The error is shown whatever the parsing flag says, so the spinner and the error can appear
    // together if the caller sets both.
    parseError?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
}

@Composable
private fun TelegramImportPreviewContent(
    parsedChat: TelegramExportChat?,
    selectedSelfFromId: String?,
    onSelectSelf: (String) -> Unit,
) {
    // Renders nothing without a parsed chat; the Next button is also disabled in that case.
    val chat = parsedChat ?: return
    // Falls back to externalChatId when the title is null or blank.
    Text(chat.title?.takeIf { it.isNotBlank() } ?: chat.externalChatId, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    telegramImportPreviewLines(chat).forEach { line ->
        Text(line, style = MaterialTheme.typography.bodyMedium)
    }
    if (telegramImportRequiresSelfPick(chat)) {
        Text("哪一个是你?(影响消息方向)", style = MaterialTheme.typography.bodyMedium)
        // Caps the author list at 200dp tall; the inner column scrolls past that.
        Box(modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp), contentAlignment = Alignment.TopStart) {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                for (author in chat.authors) {
                    // Selection is keyed by fromId, so authors without one are left out and cannot
                    // be picked.
                    val authorId = author.fromId ?: continue
                    // The whole row and its radio button both call onSelectSelf, so clicking the
                    // name selects that author too.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onSelectSelf(authorId) }.padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = selectedSelfFromId == authorId,
                            onClick = { onSelectSelf(authorId) },
                        )
                        Text(
                            telegramAuthorDisplayName(author),
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    } else {
        Text("收藏夹导出:所有消息视为你发送", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun TelegramImportPickSessionContent(
    sessions: List<AccountSession>,
    loadingSessions: Boolean,
    sessionsError: String?,
    targetSessionId: String?,
    onSelectSession: (String) -> Unit,
) {
    Text("选择要导入到的账号", style = MaterialTheme.typography.bodyMedium)
    // Branch order matters: loading wins over everything. An error shows only when the list is
    // empty, so a non-empty list still appears even if sessionsError is set.
    when {
        loadingSessions -> Box(modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        }
        sessionsError != null && sessions.isEmpty() -> Text(sessionsError, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        sessions.isEmpty() -> Text("没有可用账号", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        else -> Box(modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp), contentAlignment = Alignment.TopStart) {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                for (session in sessions) {
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onSelectSession(session.sessionId) }.padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = targetSessionId == session.sessionId,
                            onClick = { onSelectSession(session.sessionId) },
                        )
                        // weight(1f) lets the title take the leftover width and ellipsize, which
                        // keeps channelType visible at the row's end.
                        Text(
                            accountSessionTitle(session),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(session.channelType, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

@Composable
private fun TelegramImportConfirmContent(
    parsedChat: TelegramExportChat?,
    sessions: List<AccountSession>,
    targetSessionId: String?,
    uploading: Boolean,
    uploadError: String?,
    quotaError: TelegramStorageQuota?,
    uploadResult: TelegramStageResult?,
) {
    // After a successful upload only the result lines render; the early return skips the summary,
    // the spinner and all error text.
    uploadResult?.let { result ->
        telegramImportResultLines(result).forEach { line ->
            Text(line, style = MaterialTheme.typography.bodyMedium)
        }
        return
    }
    // Without a parsed chat nothing is rendered beyond this point.
    val chat = parsedChat ?: return
    // If the target id is not in the loaded list, the raw id is shown, or an empty string when the
    // id is null.
    val sessionTitle = sessions.firstOrNull { it.sessionId == targetSessionId }
        ?.let(::accountSessionTitle) ?: targetSessionId.orEmpty()
    // The message count and the batch count come from the same messages.size. An empty export
    // still reports one batch.
    telegramImportConfirmLines(sessionTitle, chat.messages.size, telegramImportBatchCount(chat.messages.size)).forEach { line ->
        Text(line, style = MaterialTheme.typography.bodyMedium)
    }
    if (uploading) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Text("上传中…", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    when {
        // A quota error takes precedence, so uploadError is not shown when both are set.
        quotaError != null -> telegramImportQuotaLines(quotaError).forEach { line ->
            Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
        uploadError != null -> Text(uploadError, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
    }
}
