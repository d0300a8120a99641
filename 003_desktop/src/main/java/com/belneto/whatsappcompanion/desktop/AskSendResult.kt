/*
 * Outcome of sending an ask: reply text with its send id, or a classified failure.
 */
package com.belneto.whatsappcompanion.desktop

sealed interface AskSendResult {
    data class Ok(val sendId: String, val text: String) : AskSendResult
    data class Failed(val kind: AskAiErrorKind, val statusCode: Int, val retryable: Boolean) : AskSendResult
}
