/*
 * Callback that takes a chat string and passes it on to unblockChat on the state.
 */
package com.belneto.whatsappcompanion.desktop

internal class UnblockChatAction(
    private val state: DesktopChatState,
) : (String) -> Unit {
    override fun invoke(chat: String) {
        state.unblockChat(chat)
    }
}
