/*
 * Exposes DesktopChatState.openForward as a (ChatMessage) -> Unit function value and forwards the
 * message as given.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage

internal class OpenForwardHandler(
    private val state: DesktopChatState,
) : (ChatMessage) -> Unit {
    override fun invoke(message: ChatMessage) {
        state.openForward(message)
    }
}
