/*
 * Parses a queued-send record from a JSON object into an immutable data class.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

data class SendEnqueueResult(
    val sendId: String,
    val status: String,
    val chatId: String,
    val text: String,
    val queuedAt: String,
) {
    companion object {
        fun fromJson(json: JSONObject): SendEnqueueResult? {
            // Missing keys do not throw: optString gives status "pending" and every other field an
            // empty string.
            return SendEnqueueResult(
                sendId = json.optString("sendId", ""),
                status = json.optString("status", "pending"),
                chatId = json.optString("chatId", ""),
                text = json.optString("text", ""),
                queuedAt = json.optString("queuedAt", ""),
            )
        }
    }
}
