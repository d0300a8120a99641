package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.reportChat

internal fun `ReportContactAction`(
    config: AuthConfig,
    chat: ChatSummary,
    reason: String,
    effectiveAlsoBlock: Boolean,
) {
    // The chat id serves as contactId; effectiveAlsoBlock is passed through unchanged as
    // alsoBlock.
    reportChat(
        authConfig = config,
        contactId = chat.chatId,
        reason = reason,
        alsoBlock = effectiveAlsoBlock,
    )
}
