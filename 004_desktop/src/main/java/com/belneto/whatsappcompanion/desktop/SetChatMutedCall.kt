/*
 * Mutes or unmutes one chat's notifications by sending only notificationsMuted to updateChatFlags
 * for the chat's id.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatFlagsResult
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.updateChatFlags
import kotlinx.coroutines.CoroutineScope

private class SetChatMutedCall(
    private val config: AuthConfig,
    private val chat: ChatSummary,
    private val muted: Boolean
) {
    /**
     * muted is non-null, so each call sends an explicit true or false for notificationsMuted.
     */
    suspend operator fun invoke(scope: CoroutineScope): ChatFlagsResult = updateChatFlags(
        config = config,
        chatId = chat.chatId,
        notificationsMuted = muted
    )
}
