/*
 * Boolean callback that forwards its argument to chatState.setChatRemember unchanged.
 */
package com.belneto.whatsappcompanion.desktop

internal class ChatRememberSetter(private val chatState: DesktopChatState) : (Boolean) -> Unit {
    override fun invoke(remember: Boolean) = chatState.setChatRemember(remember)
}
