/*
 * Sets one chat's blocked flag by sending only isBlocked to updateChatFlags for the chat's id.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatFlagsResult
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.updateChatFlags
import kotlinx.coroutines.CoroutineScope

/**
 * blocked is a non-null Boolean, so every call sends an explicit value for isBlocked.
 */
private class SetChatBlockedCall(
    private val config: AuthConfig,
    private val chat: ChatSummary,
    private val blocked: Boolean
) {
    suspend operator fun invoke(scope: CoroutineScope): ChatFlagsResult = updateChatFlags(
        config = config,
        chatId = chat.chatId,
        isBlocked = blocked
    )
}
