/*
 * Pins or unpins one chat by sending only isPinned to updateChatFlags for the chat's id.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatFlagsResult
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.updateChatFlags
import kotlinx.coroutines.CoroutineScope

private class SetChatPinnedCall(
    private val config: AuthConfig,
    private val chat: ChatSummary,
    private val pinned: Boolean
) {
    /**
     * pinned is non-null, so each call sends an explicit value, and the ChatFlagsResult is
     * returned unchanged.
     */
    suspend operator fun invoke(scope: CoroutineScope): ChatFlagsResult = updateChatFlags(
        config = config,
        chatId = chat.chatId,
        isPinned = pinned
    )
}
