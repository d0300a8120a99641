package com.belneto.whatsappcompanion.desktop

/**
 * Null arguments pass through untouched; setChatLanguages decides what null means.
 */
private class ChatLanguagesSetter(private val chatState: DesktopChatState) :
    (String?, String?, Boolean?, Boolean?) -> Unit {
    override fun invoke(peer: String?, my: String?, prefDisabled: Boolean?, aiDisabled: Boolean?) =
        chatState.setChatLanguages(peer, my, prefDisabled, aiDisabled)
}
