/*
 * Boolean callback that passes the pinned flag directly to chatState.setChatPinned.
 */
package com.belneto.whatsappcompanion.desktop

internal class ChatPinnedSetter(private val chatState: DesktopChatState) : (Boolean) -> Unit {
    override fun invoke(pinned: Boolean) = chatState.setChatPinned(pinned)
}
