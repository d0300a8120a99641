/*
 * Serializes a forward request into a JSONObject for sending. Keys mix camelCase and snake_case,
 * and optional fields are left out when null or blank instead of being sent empty.
 */
package com.belneto.whatsappcompanion

import org.json.JSONArray
import org.json.JSONObject

data class ForwardPostBody(
    val sourceMessageId: String,
    val sourceKind: String = "message",
    val historyContextChatId: String?,
    val targetChatIds: List<String>,
    val translateBeforeSend: Boolean = false,
    val clientRequestId: String,
    val note: String? = null,
    val scope: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("sourceMessageId", sourceMessageId)
        put("source_kind", sourceKind)
        historyContextChatId?.takeIf { it.isNotBlank() }?.let { put("history_context_chat_id", it) }
        put("targetChatIds", JSONArray(targetChatIds))
        put("translate_before_send", translateBeforeSend)
        put("client_request_id", clientRequestId)
        // The note is trimmed before the empty check, so "  hi " is sent as "hi" and an all-space
        // note is dropped.
        note?.trim()?.takeIf { it.isNotEmpty() }?.let { put("note", it) }
        scope?.takeIf { it.isNotBlank() }?.let { put("scope", it) }
    }
}
