package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.sortKeyMillis

/**
 * Accumulated media for the viewer: stored messages by id and the ids that were rejected.
 */
data class MediaViewerStore(
    val byId: Map<String, StoredViewerMessage> = emptyMap(),
    val rejectedIds: Set<String> = emptySet(),
) {
    /** Earliest sort time among stored messages, or [Long.MAX_VALUE] when none are stored. */
    fun earliestMillis(): Long =
        byId.values.minOfOrNull { it.message.sortKeyMillis() } ?: Long.MAX_VALUE

    /**
     * Null when byId has no such id; rejectedIds is not consulted here.
     */
    fun sortKeyOf(messageId: String): MediaSortKey? = byId[messageId]?.sortKey
}
