/*
 * Reports a chat by its chatId with the given reason; alsoBlock is passed as blockChat, so one
 * call can also block the chat.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.reportChat

internal fun reportContact(
    config: AuthConfig,
    chat: ChatSummary,
    reason: String,
    alsoBlock: Boolean,
) {
    reportChat(
        config = config,
        chatId = chat.chatId,
        reason = reason,
        blockChat = alsoBlock,
    )
}
