/*
 * Wraps chatState.setChatBlocked as a Boolean callback and passes the flag through unchanged.
 */
package com.belneto.whatsappcompanion.desktop

internal class ChatBlockedSetter(private val chatState: DesktopChatState) : (Boolean) -> Unit {
    override fun invoke(blocked: Boolean) = chatState.setChatBlocked(blocked)
}
