/*
 * Builds a per-session send-readiness snapshot from a health JSON payload and works out whether a
 * message can be sent. fromHealthJson finds the row in sync_ipc.sessions with the requested
 * session_id and passes it to fromSessionJson, which fills in defaults for missing fields. The
 * derived properties and failureMessage read only the stored fields, and failureMessage reports
 * the first failing check in a fixed order.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

data class SessionSendReadiness(
    val sessionId: String,
    val channelType: String,
    val displayName: String?,
    val whatsappDisplayName: String?,
    val whatsappPhoneNumber: String?,
    val whatsappUserId: String?,
    val dbStatus: String,
    val resolvedStatus: String,
    val relinkRequiredKind: String?,
    val isDegraded: Boolean,
    val sessionHealthy: Boolean,
    val unhealthyReason: String?,
) {
    /**
     * Both checks must pass, and the degraded flag does not block sending: "connected" with
     * sessionHealthy false gives false.
     */
    val canSend: Boolean
        get() = resolvedStatus == "connected" && sessionHealthy

    /**
     * This is false when relinkRequiredKind is null, and the match ignores case, so "PERMANENT"
     * counts.
     */
    val isDeAuthed: Boolean
        get() = relinkRequiredKind.equals("permanent", ignoreCase = true)

    val shouldSurfaceInInbox: Boolean
        get() {
            if (sessionId == "default") return true
            val visible = setOf("connected", "requires_relink", "disconnected")
            // Either status matching is enough: dbStatus "unknown" with resolvedStatus
            // "disconnected" is still shown.
            return dbStatus in visible || resolvedStatus in visible
        }

    fun failureMessage(): String {
        val label = displayName?.takeIf { it.isNotBlank() } ?: sessionId
        val app = if (channelType == "telegram") "Telegram" else "WhatsApp"
        return when {
            // A session that is not connected reports its status, even if it is also unhealthy or
            // degraded.
            resolvedStatus != "connected" ->
                "$app session '$label' is $resolvedStatus. Reconnect $app before sending."
            !sessionHealthy ->
                "$app session '$label' is unhealthy: ${unhealthyReason ?: "reconnect required"}."
            isDegraded ->
                "$app session '$label' is degraded (soft). Sends may still work."
            else -> "$app session '$label' is not ready for sending."
        }
    }

    companion object {
        fun fromHealthJson(json: JSONObject, requestedSessionId: String): SessionSendReadiness? {
            // This returns null when sync_ipc or sessions is missing, or when no row matches.
            val syncIpc = json.optJSONObject("sync_ipc") ?: return null
            val sessions = syncIpc.optJSONArray("sessions") ?: return null
            for (i in 0 until sessions.length()) {
                // Entries that are not objects are skipped, and the first matching session_id
                // wins.
                val row = sessions.optJSONObject(i) ?: continue
                if (row.optString("session_id", "") == requestedSessionId) {
                    return fromSessionJson(row)
                }
            }
            return null
        }

        fun fromSessionJson(json: JSONObject): SessionSendReadiness {
            return SessionSendReadiness(
                sessionId = json.optString("session_id", ""),
                channelType = json.optionalString("channel_type") ?: "whatsapp",
                displayName = json.optionalString("display_name"),
                whatsappDisplayName = json.optionalString("whatsapp_display_name"),
                whatsappPhoneNumber = json.optionalString("whatsapp_phone_number"),
                whatsappUserId = json.optionalString("whatsapp_user_id"),
                dbStatus = json.optString("db_status", "unknown"),
                resolvedStatus = json.optString("resolved_status", "unknown"),
                relinkRequiredKind = json.optionalString("relink_required_kind"),
                isDegraded = json.optBoolean("is_degraded", false),
                // A session counts as healthy unless the payload says otherwise.
                sessionHealthy = if (json.has("session_healthy")) {
                    json.optBoolean("session_healthy", true)
                } else {
                    true
                },
                unhealthyReason = json.optionalString("session_unhealthy_reason"),
            )
        }
    }
}
