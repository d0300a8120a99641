/*
 * Reads reactions from a JSON array, each an emoji with its count and the mine flag, skipping
 * elements that are not objects.
 */
package com.belneto.whatsappcompanion

import org.json.JSONArray
import org.json.JSONObject

data class MessageReaction(
    val emoji: String,
    val count: Int,
    val mine: Boolean
) {
    companion object {
        fun fromJson(json: JSONObject): MessageReaction {
            return MessageReaction(
                emoji = json.optString("emoji", ""),
                count = json.optInt("count", 0),
                mine = json.optBoolean("mine", false)
            )
        }

        fun listFromJson(array: JSONArray?): List<MessageReaction> {
            if (array == null) return emptyList()
            val items = mutableListOf<MessageReaction>()
            for (idx in 0 until array.length()) {
                val json = array.optJSONObject(idx) ?: continue
                val item = fromJson(json)
                // Entries with a blank emoji or a count of zero or less are dropped, which
                // includes entries lacking either key, since the defaults are empty and 0.
                if (item.emoji.isNotBlank() && item.count > 0) {
                    items.add(item)
                }
            }
            return items
        }
    }
}
