/*
 * Parses a peer presence state and an optional age in milliseconds from JSON.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

data class ChatPeerPresence(
    val state: String,
    val ageMs: Int?
) {
    companion object {
        fun fromJson(json: JSONObject): ChatPeerPresence = ChatPeerPresence(
            state = json.optString("state", ""),
            ageMs = if (json.has("age_ms")) json.optInt("age_ms") else null
        )
    }
}
