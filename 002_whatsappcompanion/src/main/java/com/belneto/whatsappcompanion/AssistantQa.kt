/*
 * Holds an assistant_qa entry as accepted by parseAssistantQa: protocol, mode, document, state,
 * answer id.
 */
package com.belneto.whatsappcompanion

data class AssistantQa(
    val protocol: Int,
    val mode: String,
    val documentId: String,
    val state: String,
    val answerMessageId: String?,
)
