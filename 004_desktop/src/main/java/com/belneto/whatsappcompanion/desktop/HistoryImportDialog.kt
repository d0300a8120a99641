/*
 * Shows a Compose dialog for picking chats to import, plus pure helpers that turn an import result
 * into text. The caller owns all data and flags: it supplies the chats, the loading and importing
 * states, an error and the last result, and gets the chosen external chat ids through onImport.
 * Only the selection lives in the dialog, as remembered state keyed on sessionId. When a result
 * arrives, ids it reports as imported leave the selection, so only chats not yet imported stay
 * checked. The summary helpers then render counts and failed chat names under the list.
 */
package com.belneto.whatsappcompanion.desktop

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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.HISTORY_IMPORT_MAX_CHATS
import com.belneto.whatsappcompanion.ImportChatsResult
import com.belneto.whatsappcompanion.ImportableChat
import com.belneto.whatsappcompanion.canImportHistoryChatCount

/**
 * Uses the trimmed title if it is non-blank, else the trimmed phone if non-blank, else the raw
 * externalChatId, which is not trimmed. For example, a title of "  " and a phone of " +1 " give
 * "+1".
 */
internal fun importableChatDisplayTitle(chat: ImportableChat): String =
    chat.title?.trim()?.takeIf { it.isNotEmpty() }
        ?: chat.phoneE164?.trim()?.takeIf { it.isNotEmpty() }
        ?: chat.externalChatId

/**
 * Each imported pair holds an id and a message count, and a zero count is tallied as empty rather
 * than success. For example, imported [(a,5),(b,0)] and failed [c] give success 1, empty 1,
 * failure 1, messages 5.
 */
internal fun summarizeHistoryImport(result: ImportChatsResult): ImportHistorySummary =
    ImportHistorySummary(
        successCount = result.imported.count { it.second > 0 },
        emptyCount = result.imported.count { it.second == 0 },
        failureCount = result.failed.size,
        messageCount = result.imported.sumOf { it.second },
    )

/**
 * Adds a line only for each non-zero category, so an all-zero summary yields an empty list and
 * nothing is drawn. The success line also carries the total message count.
 */
internal fun historyImportSummaryLines(summary: ImportHistorySummary): List<String> =
    buildList {
        if (summary.successCount > 0) {
            add("成功 ${summary.successCount} 个（${summary.messageCount} 条消息）")
        }
        if (summary.emptyCount > 0) {
            add("无新消息 ${summary.emptyCount} 个")
        }
        if (summary.failureCount > 0) {
            add("失败 ${summary.failureCount} 个")
        }
    }

/**
 * Keeps the order of result.failed. Ids found in the current chats list show their display title,
 * and unknown ids show as the raw id. If chats holds duplicate ids, associateBy keeps the last
 * one.
 */
internal fun failedHistoryImportNames(
    result: ImportChatsResult,
    chats: List<ImportableChat>,
): List<String> {
    val chatById = chats.associateBy { it.externalChatId }
    return result.failed.map { externalChatId ->
        chatById[externalChatId]?.let(::importableChatDisplayTitle) ?: externalChatId
    }
}

@Composable
fun HistoryImportDialog(
    sessionId: String,
    chats: List<ImportableChat>,
    loading: Boolean,
    importing: Boolean,
    error: String?,
    result: ImportChatsResult?,
    onDismiss: () -> Unit,
    onImport: (Set<String>) -> Unit,
) {
    // Keyed on sessionId, so switching sessions clears the selection. A new chats list does not
    // clear it, so ids missing from the list can still count toward selectedCount and be passed to
    // onImport.
    var selectedIds by remember(sessionId) {
        mutableStateOf(emptySet<String>())
    }

    // Runs once per distinct result. A null result leaves the selection unchanged. Every imported
    // id is removed, including chats that imported zero messages, while failed ids stay selected.
    LaunchedEffect(result) {
        val importedIds = result?.imported?.map { it.first }?.toSet().orEmpty()
        selectedIds = selectedIds - importedIds
    }

    val selectedCount = selectedIds.size
    // Only drives the warning text. Whether the import button is enabled is decided separately by
    // canImportHistoryChatCount; both read HISTORY_IMPORT_MAX_CHATS. The message text below still
    // spells the limit out as 30.
    val withinLimit = selectedCount <= HISTORY_IMPORT_MAX_CHATS

    // Taps outside the dialog are ignored during an import, matching the disabled cancel button.
    AlertDialog(
        onDismissRequest = { if (!importing) onDismiss() },
        title = { Text("导入历史会话") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Branches are checked in order: loading hides everything else. The error replaces
                // the list only when there are no chats. Otherwise it is shown beneath the list
                // instead.
                if (loading) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 120.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                    }
                } else if (error != null && chats.isEmpty()) {
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                    )
                } else if (chats.isEmpty()) {
                    Text(
                        text = "没有可导入的历史会话",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // The 400dp height cap together with the inner verticalScroll keeps a long
                    // chat list scrolling inside the dialog rather than growing it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 400.dp),
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // Each row reads its checked state from selectedIds, so toggling a box
                            // recomposes from that one set.
                            chats.forEach { chat ->
                                val isSelected = chat.externalChatId in selectedIds
                                HistoryImportChatRow(
                                    chat = chat,
                                    selected = isSelected,
                                    enabled = !importing,
                                    onSelectedChange = { checked ->
                                        selectedIds = if (checked) {
                                            // Sets are immutable here, so each toggle assigns a
                                            // new set, which is what triggers recomposition.
                                            // Adding an id already present or removing one that is
                                            // absent leaves the contents unchanged.
                                            selectedIds + chat.externalChatId
                                        } else {
                                            selectedIds - chat.externalChatId
                                        }
                                    },
                                )
                            }
                        }
                    }
                }

                // Appears as soon as the count exceeds HISTORY_IMPORT_MAX_CHATS, even before the
                // user tries to import.
                if (!withinLimit) {
                    Text(
                        text = "一次最多导入 30 个会话",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }

                // The summary stays visible until the caller clears result, and it is drawn
                // whatever the loading state.
                result?.let { batchResult ->
                    val summary = summarizeHistoryImport(batchResult)
                    historyImportSummaryLines(summary).forEach { line ->
                        Text(
                            text = line,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Failed names are resolved against the chats currently passed in, not the
                    // list at the time of the import.
                    failedHistoryImportNames(batchResult, chats).forEach { name ->
                        Text(
                            text = "- $name",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }

                // Pairs with the branch above, so an error appears exactly once: in place of the
                // list or below it.
                if (error != null && chats.isNotEmpty()) {
                    Text(
                        text = error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !importing) {
                Text("取消")
            }
        },
        confirmButton = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "已选 $selectedCount 个",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.weight(1f))
                // onImport receives the selection as it stands when clicked. The button stays
                // disabled while loading or importing, or when canImportHistoryChatCount rejects
                // the count.
                TextButton(
                    onClick = { onImport(selectedIds) },
                    enabled = canImportHistoryChatCount(selectedCount) && !importing && !loading,
                ) {
                    // The button shows a small spinner beside its label instead of being replaced,
                    // so its width stays close to stable.
                    if (importing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.size(6.dp))
                    }
                    Text("导入")
                }
            }
        },
    )
}

/**
 * The title takes the remaining width and is cut to one ellipsized line, so the count on the right
 * always stays visible. Clicking the checkbox calls onSelectedChange directly; the text is not
 * clickable.
 */
@Composable
private fun HistoryImportChatRow(
    chat: ImportableChat,
    selected: Boolean,
    enabled: Boolean,
    onSelectedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = selected,
            onCheckedChange = onSelectedChange,
            enabled = enabled,
        )
        Text(
            text = importableChatDisplayTitle(chat),
            modifier = Modifier.weight(1f),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Shows stagedCount followed by a unit label.
        Text(
            text = "${chat.stagedCount} 条",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
