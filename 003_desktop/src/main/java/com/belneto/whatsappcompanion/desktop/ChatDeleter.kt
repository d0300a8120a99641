package com.belneto.whatsappcompanion.desktop

/**
 * A false alsoBlock still invokes deleteChat; it is passed through.
 */
internal class ChatDeleter(private val chatState: DesktopChatState) : (Boolean) -> Unit {
    override fun invoke(alsoBlock: Boolean) = chatState.deleteChat(alsoBlock)
}
