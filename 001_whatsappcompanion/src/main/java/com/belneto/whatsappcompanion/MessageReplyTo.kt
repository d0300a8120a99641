/*
 * Holds what a reply points back to (the quoted message's ids, text, sender and type), each read
 * from a JSON object through optionalString under its snake_case key.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

data class MessageReplyTo(
    val messageId: String?,
    val externalId: String?,
    val quotedText: String?,
    val quotedSender: String?,
    val quotedType: String?
) {
    companion object {
        fun fromJson(json: JSONObject): MessageReplyTo {
            return MessageReplyTo(
                messageId = json.optionalString("message_id"),
                externalId = json.optionalString("external_id"),
                quotedText = json.optionalString("quoted_text"),
                quotedSender = json.optionalString("quoted_sender"),
                quotedType = json.optionalString("quoted_type")
            )
        }
    }
}
