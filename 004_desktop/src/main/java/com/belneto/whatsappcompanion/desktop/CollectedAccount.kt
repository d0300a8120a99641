/*
 * Bundles one account's import history with its failed and truncated chats. isComplete holds only
 * when every chat in scope was attempted and both lists are empty.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.FcaCompleteness
import com.belneto.whatsappcompanion.FcaIncompleteChat

/**
 * 单个账号采集的实测结果：导入历史 + 完整性数据。
 */
data class CollectedAccount(
    val history: ImportAccountHistory,
    val failedChats: List<FcaIncompleteChat>,
    val truncatedChats: List<FcaIncompleteChat>,
    val attemptedAllInScope: Boolean,
) {
    /** 范围内全部尝试过，且没有失败、没有截断的聊天，才算完整。 */
    val isComplete: Boolean
        get() = attemptedAllInScope && failedChats.isEmpty() && truncatedChats.isEmpty()

    /**
     * Passes only the three completeness fields to FcaCompleteness and leaves out the history.
     */
    fun toCompleteness(): FcaCompleteness = FcaCompleteness(
        attemptedAllInScope = attemptedAllInScope,
        failedChats = failedChats,
        truncatedChats = truncatedChats,
    )
}
