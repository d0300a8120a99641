/*
 * Converts JSON translation entries into immutable values: listFromJson walks an array and hands
 * each object element to fromJson, which reads snake_case keys.
 */
package com.belneto.whatsappcompanion

import org.json.JSONArray
import org.json.JSONObject

data class MessageTranslationVariant(
    val model: String?,
    val text: String?,
    val status: String,
    val targetLanguage: String?,
    val weight: Int?,
    val level: String?,
)
{
    companion object {
        /**
         * Only status is non-null: it falls back to "unknown" when the key is absent, while the
         * other fields go through the optional helpers.
         */
        fun fromJson(json: JSONObject): MessageTranslationVariant =
            MessageTranslationVariant(
                model = json.optionalString("model"),
                text = json.optionalString("text"),
                status = json.optString("status", "unknown"),
                targetLanguage = json.optionalString("target_language"),
                weight = json.optionalInt("weight"),
                level = json.optionalString("level"),
            )

        fun listFromJson(array: JSONArray?): List<MessageTranslationVariant> {
            if (array == null) return emptyList()
            return buildList {
                for (index in 0 until array.length()) {
                    // optJSONObject gives null for non-object elements, which are skipped, so an
                    // array of object, 5, object yields two variants.
                    array.optJSONObject(index)?.let { add(fromJson(it)) }
                }
            }
        }
    }
}
