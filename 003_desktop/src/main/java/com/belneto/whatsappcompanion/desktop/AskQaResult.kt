/*
 * Closed result of an Ask AI question: an answer, a pending wait or a failure, so an exhaustive
 * when must handle all three.
 */
package com.belneto.whatsappcompanion.desktop

sealed interface AskQaResult {
    data class Answer(
        val messageId: String,
        val userMessageId: String,
        val text: String,
    ) : AskQaResult

    data class Pending(val retryAfterSeconds: Int) : AskQaResult
    data class Failed(
        val kind: AskAiErrorKind,
        val statusCode: Int,
        val retryable: Boolean,
    ) : AskQaResult
}
