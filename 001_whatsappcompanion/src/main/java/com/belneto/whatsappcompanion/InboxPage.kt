/*
 * Holds one page of chat summaries, with paging flags and a count of pages fetched.
 */
package com.belneto.whatsappcompanion

data class InboxPage(
    val items: List<ChatSummary>,
    val mayHaveMore: Boolean,
    val pagesFetched: Int,
    val stalled: Boolean = false,
)
