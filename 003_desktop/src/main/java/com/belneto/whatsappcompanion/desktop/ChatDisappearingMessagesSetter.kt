/*
 * Exposes chatState.setChatDisappearingMessages as a (Boolean) -> Unit callback and forwards the
 * flag unchanged.
 */
package com.belneto.whatsappcompanion.desktop

internal class ChatDisappearingMessagesSetter(private val chatState: DesktopChatState) :
    (Boolean) -> Unit {
    override fun invoke(disappearing: Boolean) = chatState.setChatDisappearingMessages(disappearing)
}
