/*
 * Describes one session's share of a merged history and is parsed from a JSON object.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

data class MergedHistorySegment(
    val sessionId: String,
    val number: String?,
    val isCurrent: Boolean,
    val isBanned: Boolean,
    val messageCount: Int,
) {
    companion object {
        /**
         * Missing keys fall back to an empty session_id, false for both flags and a message_count
         * of zero.
         */
        fun fromJson(json: JSONObject) = MergedHistorySegment(
            sessionId = json.optString("session_id", ""),
            number = json.optionalString("number"),
            isCurrent = json.optBoolean("is_current", false),
            isBanned = json.optBoolean("is_banned", false),
            messageCount = json.optInt("message_count", 0),
        )
    }
}
