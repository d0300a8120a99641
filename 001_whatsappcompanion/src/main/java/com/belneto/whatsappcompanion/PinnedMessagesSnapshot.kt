/*
 * Bundles pinned chat messages with a separately stored total count.
 */
package com.belneto.whatsappcompanion

data class PinnedMessagesSnapshot(val messages: List<ChatMessage>, val totalCount: Int)
