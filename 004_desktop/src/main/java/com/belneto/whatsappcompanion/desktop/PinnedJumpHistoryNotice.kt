/*
 * Pairs a target chat message with the reason a pinned-jump history search stopped.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage

data class PinnedJumpHistoryNotice(
    val target: ChatMessage,
    val reason: PinnedJumpHistoryStopReason
)
