/*
 * Wraps DesktopChatState.deleteFailedSend as a (ChatMessage) -> Unit function value and passes
 * each message through unchanged.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage

internal class DeleteFailedSendHandler(
    private val state: DesktopChatState,
) : (ChatMessage) -> Unit {
    override fun invoke(message: ChatMessage) {
        state.deleteFailedSend(message)
    }
}
