package com.belneto.whatsappcompanion

import org.json.JSONObject

/**
 * Which slice of the session's chats a listing covers.
 */
data class ChatsScope(
    val sessionId: String?,
    val channelType: String?,
    val visibility: String?,
) {
    /**
     * A null scope gives ChatsScope(null, null, null), never null itself, so callers need no null
     * check.
     */
    companion object {
        // Tolerant: an absent `scope` object or blank fields yield nulls rather than failing.
        fun fromJson(json: JSONObject?): ChatsScope = ChatsScope(
            sessionId = json?.optString("session_id", "")?.ifBlank { null },
            channelType = json?.optString("channel_type", "")?.ifBlank { null },
            visibility = json?.optString("visibility", "")?.ifBlank { null },
        )
    }
}
