/*
 * Holds one page of chat messages alongside a nullable next-page cursor.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage

data class ConversationPage(
    val items: List<ChatMessage>,
    val nextCursor: String?,
)
