/*
 * Wraps DesktopChatState.retryFailedSend as a (ChatMessage) -> Unit function value and passes each
 * message through unchanged.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage

internal class RetryFailedSendHandler(
    private val state: DesktopChatState,
) : (ChatMessage) -> Unit {
    override fun invoke(message: ChatMessage) {
        state.retryFailedSend(message)
    }
}
