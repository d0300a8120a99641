/*
 * Zero-argument callback that calls chatState.loadChatTone each time it is invoked.
 */
package com.belneto.whatsappcompanion.desktop

internal class ChatToneLoader(private val chatState: DesktopChatState) : () -> Unit {
    override fun invoke() = chatState.loadChatTone()
}
