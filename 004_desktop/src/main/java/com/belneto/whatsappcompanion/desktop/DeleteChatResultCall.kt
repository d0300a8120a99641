package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatFlagsResult
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.updateChatFlags
import kotlinx.coroutines.CoroutineScope

/**
 * Unless alsoBlock is set, muted and blocked go as null rather than false; hidden is always true.
 */
private class DeleteChatResultCall(
    private val config: AuthConfig,
    private val chat: ChatSummary,
    private val alsoBlock: Boolean
) {
    // Deleting with block also mutes the chat.
    suspend operator fun invoke(scope: CoroutineScope): ChatFlagsResult = updateChatFlags(
        config = config,
        chatId = chat.chatId,
        notificationsMuted = if (alsoBlock) true else null,
        isBlocked = if (alsoBlock) true else null,
        isHidden = true
    )
}
