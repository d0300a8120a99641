package com.belneto.whatsappcompanion.desktop

internal class SetChatLanguagesHandler(
    private val state: DesktopChatState,
) : (String?, String?, Boolean?, Boolean?) -> Unit {
    override fun invoke(
        targetLanguageTag: String?,
        nativeLanguageTag: String?,
        autoTranslate: Boolean?,
        enableGrammar: Boolean?,
    ) {
        // Nullable arguments go through unchanged, in the same order; setChatLanguages decides
        // what null means.
        state.setChatLanguages(
            targetLanguageTag,
            nativeLanguageTag,
            autoTranslate,
            enableGrammar,
        )
    }
}
