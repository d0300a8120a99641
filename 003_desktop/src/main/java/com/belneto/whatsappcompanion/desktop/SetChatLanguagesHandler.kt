/*
 * Packs DesktopChatState.setChatLanguages into a four-argument function value and passes every
 * nullable argument through as given, nulls included.
 */
package com.belneto.whatsappcompanion.desktop

internal class SetChatLanguagesHandler(
    private val state: DesktopChatState,
) : (String?, String?, Boolean?, Boolean?) -> Unit {
    override fun invoke(
        readingLanguage: String?,
        outgoingLanguage: String?,
        autoTranslateAudio: Boolean?,
        autoTranslateText: Boolean?,
    ) {
        // The argument order matters: the reading and outgoing languages come first, then the
        // audio and text auto-translate flags.
        state.setChatLanguages(
            readingLanguage,
            outgoingLanguage,
            autoTranslateAudio,
            autoTranslateText,
        )
    }
}
