package com.belneto.whatsappcompanion

/**
 * Outcome of sending a message.
 *
 * [messages] is the message list to show after the send.
 *
 * [restoreDraft] is text to put back into the compose field, or null when
 * there is nothing to restore.
 */
data class ReconciledSend(
    val messages: List<ChatMessage>,
    val restoreDraft: String?,
    val status: String,
)
