/*
 * Turns disappearing messages on or off for one chat by sending only disappearingMessagesEnabled
 * to updateChatFlags for the chat's id.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatFlagsResult
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.updateChatFlags
import kotlinx.coroutines.CoroutineScope

private class SetChatDisappearingMessagesCall(
    private val config: AuthConfig,
    private val chat: ChatSummary,
    private val enabled: Boolean
) {
    /**
     * enabled is forwarded as is, and the ChatFlagsResult is returned unchanged.
     */
    suspend operator fun invoke(scope: CoroutineScope): ChatFlagsResult = updateChatFlags(
        config = config,
        chatId = chat.chatId,
        disappearingMessagesEnabled = enabled
    )
}
