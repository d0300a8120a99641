/*
 * Forwards a chat id string unchanged to the shared state's hideChat.
 */
package com.belneto.whatsappcompanion.desktop

internal class HideChatCallback(
    private val state: DesktopChatState,
) : (String) -> Unit {
    override fun invoke(chatId: String) = state.hideChat(chatId)
}
