/*
 * Holds one WhatsApp contact as a data record and converts it to and from a snake_case JSON
 * object, deriving a subtitle and status flags from its fields. fromJson fills defaults for
 * missing keys, and toJson leaves out null fields, so nulls survive a round trip.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

data class WhatsAppContactSummary(
    val id: String,
    val sessionId: String,
    val sessionAccountIndex: Int?,
    val displayName: String,
    val rawDisplayName: String?,
    val pushName: String?,
    val about: String?,
    val phoneE164: String?,
    val phoneJid: String?,
    val lidJid: String?,
    val avatarUrl: String?,
    val source: String?,
    val whatsAppStatus: String?,
    val whatsAppCheckedAt: String?,
    val lastSeenAt: String?,
    val linkedChatId: String?,
    val canOpenChat: Boolean
) {
    /**
     * True only for that exact status string; a null or any other value gives false.
     */
    val isKnownNotOnWhatsApp: Boolean
        get() = whatsAppStatus == "not_on_whatsapp"

    /**
     * Exact negation of isKnownNotOnWhatsApp, so a null or unchecked status reads as registered.
     */
    val isRegisteredOnWhatsApp: Boolean
        get() = whatsAppStatus != "not_on_whatsapp"

    /**
     * Returns the first non-blank of phoneE164, the stripped phone JID prefixed with "+",
     * pushName, then a fixed label. For example, with no phone fields and pushName "Ana" it
     * returns "Ana".
     */
    fun subtitle(): String {
        phoneE164?.takeIf { it.isNotBlank() }?.let { return it }
        phoneJid?.stripJidSuffix()?.takeIf { it.isNotBlank() }?.let { return "+$it" }
        return pushName?.takeIf { it.isNotBlank() } ?: "WhatsApp contact"
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("session_id", sessionId)
        // Optional fields are written only when non-null, so a missing value drops the key instead
        // of storing JSON null.
        sessionAccountIndex?.let { put("session_account_index", it) }
        put("display_name", displayName)
        rawDisplayName?.let { put("raw_display_name", it) }
        pushName?.let { put("push_name", it) }
        about?.let { put("about", it) }
        phoneE164?.let { put("phone_e164", it) }
        phoneJid?.let { put("phone_jid", it) }
        lidJid?.let { put("lid_jid", it) }
        avatarUrl?.let { put("avatar_url", it) }
        source?.let { put("source", it) }
        whatsAppStatus?.let { put("whatsapp_status", it) }
        whatsAppCheckedAt?.let { put("whatsapp_checked_at", it) }
        lastSeenAt?.let { put("last_seen_at", it) }
        linkedChatId?.let { put("linked_chat_id", it) }
        put("can_open_chat", canOpenChat)
    }

    companion object {
        fun fromJson(json: JSONObject): WhatsAppContactSummary = WhatsAppContactSummary(
            id = json.optString("id", ""),
            sessionId = json.optString("session_id", ""),
            sessionAccountIndex = if (json.has("session_account_index") && !json.isNull("session_account_index")) {
                json.optInt("session_account_index")
            } else {
                null
            },
            displayName = json.optString("display_name", "WhatsApp contact").ifBlank { "WhatsApp contact" },
            rawDisplayName = json.optionalString("raw_display_name"),
            pushName = json.optionalString("push_name"),
            about = json.optionalString("about"),
            phoneE164 = json.optionalString("phone_e164"),
            phoneJid = json.optionalString("phone_jid"),
            lidJid = json.optionalString("lid_jid"),
            avatarUrl = json.optionalString("avatar_url"),
            source = json.optionalString("source"),
            whatsAppStatus = json.optionalString("whatsapp_status"),
            whatsAppCheckedAt = json.optionalString("whatsapp_checked_at"),
            lastSeenAt = json.optionalString("last_seen_at"),
            linkedChatId = json.optionalString("linked_chat_id"),
            canOpenChat = json.optBoolean("can_open_chat", false)
        )
    }
}
