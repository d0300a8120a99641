/*
 * Bundles chat summaries with the number of pages fetched and an end flag.
 */
package com.belneto.whatsappcompanion

data class ChatCollection(
    val items: List<ChatSummary>,
    val pagesFetched: Int,
    val reachedEnd: Boolean
)
