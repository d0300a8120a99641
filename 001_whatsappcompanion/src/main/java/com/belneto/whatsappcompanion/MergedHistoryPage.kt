/*
 * One page of merged messages, its next-page cursor and per-session segments.
 */
package com.belneto.whatsappcompanion

data class MergedHistoryPage(
    val items: List<ChatMessage>,
    val nextCursor: String?,
    val segments: List<MergedHistorySegment>,
)
