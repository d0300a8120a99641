/*
 * Reads a send preview from the nested preview object of a JSON value.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

data class SendPreview(
    val chatId: String,
    val chatTitle: String,
    val messageText: String,
    val characterCount: Int,
) {
    companion object {
        fun fromJson(json: JSONObject): SendPreview? {
            // Returns null when the preview key is absent or does not hold an object.
            val preview = json.optJSONObject("preview") ?: return null
            // Missing inner keys default to empty strings and a zero character count.
            return SendPreview(
                chatId = preview.optString("chatId", ""),
                chatTitle = preview.optString("chatTitle", ""),
                messageText = preview.optString("messageText", ""),
                characterCount = preview.optInt("characterCount", 0),
            )
        }
    }
}
