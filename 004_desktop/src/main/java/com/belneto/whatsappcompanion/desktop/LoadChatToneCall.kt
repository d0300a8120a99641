/*
 * Fetches one chat's tone through fetchChatTone, keyed by the chat's id.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.fetchChatTone
import kotlinx.coroutines.CoroutineScope

private class LoadChatToneCall(
    private val config: AuthConfig,
    private val chat: ChatSummary
) {
    /**
     * The nullable String from fetchChatTone is passed back unchanged, so a null result reaches
     * the caller as null.
     */
    suspend operator fun invoke(scope: CoroutineScope): String? = fetchChatTone(
        config = config,
        chatId = chat.chatId
    )
}
