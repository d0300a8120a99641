/*
 * Callback that takes a chat string and passes it on to unhideChat on the state.
 */
package com.belneto.whatsappcompanion.desktop

internal class UnhideChatAction(
    private val state: DesktopChatState,
) : (String) -> Unit {
    override fun invoke(chat: String) {
        state.unhideChat(chat)
    }
}
