/*
 * Keeps message lists per chat id in memory, holding at most capacity chats and evicting the least
 * recently used one. Every method is synchronized on the cache instance, and stored lists exclude
 * messages whose id starts with "local-".
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage

class ConversationMessageCache(
    private val capacity: Int = 30,
) {
    /**
     * The access-order flag makes every get or set move that chat to the newest end, so
     * removeEldestEntry drops whichever chat was touched longest ago.
     */
    private val entries = object : LinkedHashMap<String, List<ChatMessage>>(
        capacity,
        0.75f,
        true,
    ) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, List<ChatMessage>>,
        ): Boolean {
            return size > capacity
        }
    }

    @Synchronized
    operator fun get(chatId: String): List<ChatMessage>? {
        return entries[chatId]
    }

    @Synchronized
    operator fun set(chatId: String, messages: List<ChatMessage>) {
        entries[chatId] = messages
            .filterNot { it.messageId.startsWith("local-") }
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }
}
