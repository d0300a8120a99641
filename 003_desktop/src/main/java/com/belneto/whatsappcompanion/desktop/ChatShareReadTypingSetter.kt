/*
 * Boolean callback that forwards the share flag unchanged to chatState.setChatShareReadTyping.
 */
package com.belneto.whatsappcompanion.desktop

internal class ChatShareReadTypingSetter(private val chatState: DesktopChatState) :
    (Boolean) -> Unit {
    override fun invoke(share: Boolean) = chatState.setChatShareReadTyping(share)
}
