/*
 * Forwards a message id string to DesktopChatState.retranslateMessage through a (String) -> Unit
 * function value.
 */
package com.belneto.whatsappcompanion.desktop

internal class RetranslateMessageHandler(
    private val state: DesktopChatState,
) : (String) -> Unit {
    override fun invoke(messageId: String) {
        state.retranslateMessage(messageId)
    }
}
