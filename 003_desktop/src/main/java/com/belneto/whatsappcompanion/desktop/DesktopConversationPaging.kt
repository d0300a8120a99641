/*
 * Fetches one page of up to 100 messages for a chat and parses them into a ConversationPage. The
 * endpoint is merged-history when usesMergedHistory accepts the chat's channel and chat type, and
 * plain messages otherwise. The cursor from one page's result is passed back as the next call's
 * cursor.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.SharedHttp
import com.belneto.whatsappcompanion.usesMergedHistory
import java.net.URLEncoder
import org.json.JSONObject

internal fun fetchConversationPage(
    config: AuthConfig,
    chat: ChatSummary,
    cursor: String?,
    getJson: (AuthConfig, String) -> JSONObject = SharedHttp::getJson,
): ConversationPage {
    val chatId = URLEncoder.encode(chat.chatId, "UTF-8")
    // A null or blank cursor adds no before parameter, which requests the first page. A cursor
    // "abc" adds "&before=abc".
    val beforeQuery = cursor
        ?.takeIf { it.isNotBlank() }
        ?.let { "&before=${URLEncoder.encode(it, "UTF-8")}" }
        .orEmpty()
    val path = if (usesMergedHistory(chat.channelType, chat.chatType)) {
        "/v1/chats/$chatId/merged-history?limit=100&include_original=true$beforeQuery"
    } else {
        "/v1/chats/$chatId/messages?limit=100&include_original=true$beforeQuery"
    }
    // getJson defaults to SharedHttp::getJson, so a caller can pass in a function that returns
    // fixed JSON.
    val root = getJson(config, path)
    val arr = root.optJSONArray("items")
    val items = ArrayList<ChatMessage>()
    if (arr != null) {
        for (i in 0 until arr.length()) {
            // Entries in items that are not JSON objects are skipped.
            val obj = arr.optJSONObject(i) ?: continue
            items.add(ChatMessage.fromJson(obj))
        }
    }
    // A next_cursor that is missing, JSON null or blank gives a null next cursor.
    val next = if (root.has("next_cursor") && !root.isNull("next_cursor")) {
        root.optString("next_cursor").takeIf { it.isNotBlank() }
    } else null
    return ConversationPage(items, next)
}
