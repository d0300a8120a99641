/*
 * Immutable state of a forward picker; a new one starts with no selection, an empty query, no send
 * in progress and no outcome.
 */
package com.belneto.whatsappcompanion.desktop

data class ForwardPickerState(
    val sourceMessageId: String,
    val sourceChatId: String?,
    val clientRequestId: String,
    val historyContextChatId: String? = null,
    val selected: List<String> = emptyList(),
    val query: String = "",
    val limitHit: Boolean = false,
    val sending: Boolean = false,
    val outcome: ForwardOutcome? = null,
)
