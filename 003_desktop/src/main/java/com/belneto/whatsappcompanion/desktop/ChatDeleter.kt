package com.belneto.whatsappcompanion.desktop

/**
 * A false flag still invokes deleteChat; the flag is passed through.
 */
internal class ChatDeleter(private val chatState: DesktopChatState) : (Boolean) -> Unit {
    override fun invoke(delete: Boolean) = chatState.deleteChat(delete)
}
