/*
 * Sets one chat's remember setting through updateChatRememberEnabled for the chat's id.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.updateChatRememberEnabled
import kotlinx.coroutines.CoroutineScope

private class SetChatRememberServerValueCall(
    private val config: AuthConfig,
    private val chat: ChatSummary,
    private val enabled: Boolean
) {
    /**
     * Returns the nullable Boolean from updateChatRememberEnabled unchanged, so a null result
     * reaches the caller as null.
     */
    suspend operator fun invoke(scope: CoroutineScope): Boolean? = updateChatRememberEnabled(
        config = config,
        chatId = chat.chatId,
        enabled = enabled
    )
}
