/*
 * File-private String callback that forwards the chosen tone to chatState.setChatTone.
 */
package com.belneto.whatsappcompanion.desktop

private class ChatToneSetter(private val chatState: DesktopChatState) : (String) -> Unit {
    override fun invoke(tone: String) = chatState.setChatTone(tone)
}
