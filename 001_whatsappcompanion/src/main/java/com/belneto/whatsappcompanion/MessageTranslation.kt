/*
 * Reads a message translation from a JSON object; a missing target_language becomes an empty
 * string and a missing translation_status becomes unknown.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

data class MessageTranslation(
    val translatedText: String?,
    val targetLanguage: String,
    val translationStatus: String,
    val model: String?
) {
    companion object {
        fun fromJson(json: JSONObject): MessageTranslation {
            return MessageTranslation(
                translatedText = json.optionalString("translated_text"),
                targetLanguage = json.optString("target_language", ""),
                translationStatus = json.optString("translation_status", "unknown"),
                model = json.optionalString("model")
            )
        }
    }
}
