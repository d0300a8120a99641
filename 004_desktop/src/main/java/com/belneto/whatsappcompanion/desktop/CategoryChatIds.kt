package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatCollection

/**
 * Chat ids of a category. [complete] is false when the collection did not reach the end of the
 * chat list, in which case [contains] may report false for a chat that is really a member.
 */
data class CategoryChatIds(val ids: Set<String>, val complete: Boolean) {
    /**
     * When the collection is incomplete, false means unknown rather than not a member.
     */
    operator fun contains(chatId: String): Boolean = chatId in ids

    companion object {
        /**
         * LinkedHashSet drops duplicate ids and keeps first-seen order.
         */
        fun of(collected: ChatCollection): CategoryChatIds =
            CategoryChatIds(collected.items.mapTo(LinkedHashSet()) { it.chatId }, collected.reachedEnd)
    }
}
