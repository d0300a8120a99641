/*
 * Submits a contact note keyed by the chat's chatId, passing content through unchanged.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.submitContactNote

internal fun submitChatNote(
    config: AuthConfig,
    chat: ChatSummary,
    content: String,
) {
    submitContactNote(
        config = config,
        chatId = chat.chatId,
        content = content,
    )
}
