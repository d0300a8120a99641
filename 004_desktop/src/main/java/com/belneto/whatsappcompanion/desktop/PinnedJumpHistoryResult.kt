/*
 * Holds the messages loaded for a pinned jump together with a stop notice that may be null.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage

data class PinnedJumpHistoryResult(
    val messages: List<ChatMessage>,
    val notice: PinnedJumpHistoryNotice?
)
