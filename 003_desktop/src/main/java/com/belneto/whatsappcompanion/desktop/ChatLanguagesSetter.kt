/*
 * Adapts chatState.setChatLanguages to a file-private four-argument function type, passing every
 * argument through unchanged and in the same order, including any null.
 */
package com.belneto.whatsappcompanion.desktop

private class ChatLanguagesSetter(private val chatState: DesktopChatState) :
    (String?, String?, Boolean?, Boolean?) -> Unit {
    override fun invoke(readingLanguage: String?, outgoingLanguage: String?, autoTranslateAudio: Boolean?, autoTranslateText: Boolean?) =
        chatState.setChatLanguages(readingLanguage, outgoingLanguage, autoTranslateAudio, autoTranslateText)
}
