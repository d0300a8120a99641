/*
 * Zero-argument callback that calls chatState.clearChatMessages each time it is invoked.
 */
package com.belneto.whatsappcompanion.desktop

internal class ChatMessagesClearer(private val chatState: DesktopChatState) : () -> Unit {
    override fun invoke() = chatState.clearChatMessages()
}
