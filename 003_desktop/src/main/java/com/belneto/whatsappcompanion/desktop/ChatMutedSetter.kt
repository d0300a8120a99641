/*
 * Boolean callback that forwards the muted flag to chatState.setChatMuted unchanged.
 */
package com.belneto.whatsappcompanion.desktop

internal class ChatMutedSetter(private val chatState: DesktopChatState) : (Boolean) -> Unit {
    override fun invoke(muted: Boolean) = chatState.setChatMuted(muted)
}
