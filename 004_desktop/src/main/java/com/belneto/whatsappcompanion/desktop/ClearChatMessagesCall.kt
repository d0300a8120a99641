/*
 * Clears one chat's messages by asking updateChatFlags to set clearMessages for the chat's id.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatFlagsResult
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.updateChatFlags
import kotlinx.coroutines.CoroutineScope

private class ClearChatMessagesCall(
    private val config: AuthConfig,
    private val chat: ChatSummary
) {
    /**
     * Called as instance(scope); flags other than clearMessages are left to the defaults that
     * updateChatFlags declares.
     */
    suspend operator fun invoke(scope: CoroutineScope): ChatFlagsResult = updateChatFlags(
        config = config,
        chatId = chat.chatId,
        clearMessages = true
    )
}
