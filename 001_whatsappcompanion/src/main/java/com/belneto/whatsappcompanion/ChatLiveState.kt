/*
 * Builds a snapshot of a chat's live state from a JSON object: new messages, peer presence, an
 * online flag and a read time. Each field is read leniently, so missing keys yield empty, null or
 * false values rather than errors.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

data class ChatLiveState(
    val newMessages: List<ChatMessage>,
    val peerPresence: ChatPeerPresence?,
    val peerOnline: Boolean,
    val peerReadAt: String?
) {
    companion object {
        fun fromJson(json: JSONObject): ChatLiveState {
            val messages = mutableListOf<ChatMessage>()
            // A missing array gives an empty list, and entries that are not objects are skipped.
            json.optJSONArray("new_messages")?.let { array ->
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.let { messages += ChatMessage.fromJson(it) }
                }
            }
            return ChatLiveState(
                newMessages = messages,
                peerPresence = json.optJSONObject("peer_presence")?.let(ChatPeerPresence::fromJson),
                peerOnline = json.optBoolean("peer_online", false),
                peerReadAt = json.optJSONObject("peer_read_up_to")?.optionalString("read_at")
            )
        }
    }
}
