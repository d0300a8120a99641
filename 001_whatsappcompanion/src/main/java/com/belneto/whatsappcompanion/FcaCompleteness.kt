/*
 * Records failed and truncated chats; the result is complete only if every chat in scope was
 * attempted and neither list has entries.
 */
package com.belneto.whatsappcompanion

data class FcaCompleteness(
    val attemptedAllInScope: Boolean = false,
    val failedChats: List<FcaIncompleteChat> = emptyList(),
    val truncatedChats: List<FcaIncompleteChat> = emptyList(),
) {
    val isComplete: Boolean
        get() = attemptedAllInScope && failedChats.isEmpty() && truncatedChats.isEmpty()
}
