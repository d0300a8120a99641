/*
 * Holds one page of chat summaries; a non-null cursor means another page follows.
 */
package com.belneto.whatsappcompanion

data class ChatPage(
    val items: List<ChatSummary>,
    val nextCursor: String?,
    val completeness: ChatsCompleteness? = null
) {
    val hasAnotherPage: Boolean
        get() = nextCursor != null
}
