/*
 * Holds one contact entry and converts it to and from a JSONObject with snake_case keys. fromJson
 * reads the same key names that toJson writes, and displayName picks the name to show.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

data class FloreContactSummary(
    val id: String,
    val userId: String,
    val peerUserId: String,
    val peerFloreId: String?,
    val peerDisplayName: String,
    val peerPhotoUrl: String?,
    val peerBio: String?,
    val remark: String?,
    val floreChatId: String?,
) {
    /**
     * The trimmed remark wins when it has non-blank text, so " Work " gives "Work". A null or
     * whitespace-only remark falls back to peerDisplayName.
     */
    val displayName: String
        get() = remark?.trim()?.takeIf { it.isNotBlank() }
            ?: peerDisplayName

    /**
     * Null optional fields are left out rather than written as JSON null, while id, user_id,
     * peer_user_id and peer_display_name are always written.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("user_id", userId)
        put("peer_user_id", peerUserId)
        peerFloreId?.let { put("peer_flore_id", it) }
        put("peer_display_name", peerDisplayName)
        peerPhotoUrl?.let { put("peer_photo_url", it) }
        peerBio?.let { put("peer_bio", it) }
        remark?.let { put("remark", it) }
        floreChatId?.let { put("flore_chat_id", it) }
    }

    companion object {
        /**
         * Missing id keys become empty strings, and a missing display name becomes "Flore Chat".
         */
        fun fromJson(json: JSONObject): FloreContactSummary = FloreContactSummary(
            id = json.optString("id", ""),
            userId = json.optString("user_id", ""),
            peerUserId = json.optString("peer_user_id", ""),
            peerFloreId = json.optionalString("peer_flore_id"),
            peerDisplayName = json.optionalString("peer_display_name") ?: "Flore Chat",
            peerPhotoUrl = json.optionalString("peer_photo_url"),
            peerBio = json.optionalString("peer_bio"),
            remark = json.optionalString("remark"),
            floreChatId = json.optionalString("flore_chat_id"),
        )
    }
}
