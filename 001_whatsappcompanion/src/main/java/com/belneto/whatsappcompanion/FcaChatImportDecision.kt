package com.belneto.whatsappcompanion

/**
 * Per-chat import decision: add the chat as a new one, or merge its new
 * messages into an existing chat instead of creating a duplicate.
 */
sealed interface FcaChatImportDecision {
    /**
     * Creates a new chat that keeps both the local chatId and the externalChatId, with the given
     * messages.
     */
    data class AddNew(val chatId: String, val externalChatId: String, val source: FcaSource, val title: String?, val messages: List<FcaMessage>) : FcaChatImportDecision
    /** Merges into an existing chat: only messages not already present are
     *  added; the rest counted as skipped. */
    data class MergeIntoExisting(val localChatId: String, val messagesToAdd: List<FcaMessage>, val skippedAlreadyPresent: Int) : FcaChatImportDecision
}
