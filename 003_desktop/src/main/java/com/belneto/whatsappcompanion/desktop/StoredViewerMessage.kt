/*
 * Pairs a chat message with its server position to derive a sort key.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.sortKeyMillis

data class StoredViewerMessage(
    val message: ChatMessage,
    val order: ServerOrder,
) {
    /**
     * Recomputed on each access from sortKeyMillis() plus the server order.
     */
    val sortKey get() = MediaSortKey(message.sortKeyMillis(), order)
}
