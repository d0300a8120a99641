/*
 * Indexing outcome: Ok holds document and source message ids plus a truncated flag; Failed holds
 * an error kind and status.
 */
package com.belneto.whatsappcompanion.desktop

sealed interface IndexAssistantResult {
    data class Ok(
        val documentId: String,
        val truncated: Boolean,
        val sourceMessageId: String,
    ) : IndexAssistantResult

    data class Failed(val kind: AskAiErrorKind, val status: Int) : IndexAssistantResult
}
