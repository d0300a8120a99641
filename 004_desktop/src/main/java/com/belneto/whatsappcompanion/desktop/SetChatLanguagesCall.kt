/*
 * Saves one chat's language preferences through updateChatPreferences for the chat's id and
 * returns its JSONObject unchanged.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.updateChatPreferences
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Both languages are non-null and always sent; the auto-translate options are nullable and
 * forwarded as given, null included.
 */
private class SetChatLanguagesCall(
    private val config: AuthConfig,
    private val chat: ChatSummary,
    private val readingLanguage: String,
    private val outgoingLanguage: String,
    private val autoTranslateAudio: Boolean?,
    private val autoTranslateText: Boolean?
) {
    suspend operator fun invoke(scope: CoroutineScope): JSONObject = updateChatPreferences(
        config = config,
        chatId = chat.chatId,
        readingLanguage = readingLanguage,
        outgoingLanguage = outgoingLanguage,
        autoTranslateAudio = autoTranslateAudio,
        autoTranslateText = autoTranslateText
    )
}
