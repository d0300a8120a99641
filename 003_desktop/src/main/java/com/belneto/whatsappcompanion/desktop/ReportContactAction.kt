package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.reportChat

internal fun reportContactChat(
    config: AuthConfig,
    chat: ChatSummary,
    reason: String,
    effectiveAlsoBlock: Boolean,
) {
    // The chat id serves as chatId; effectiveAlsoBlock is passed through unchanged as
    // blockChat.
    reportChat(
        config = config,
        chatId = chat.chatId,
        reason = reason,
        blockChat = effectiveAlsoBlock,
    )
}
