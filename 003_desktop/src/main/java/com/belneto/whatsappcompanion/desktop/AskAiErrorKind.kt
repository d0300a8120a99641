/*
 * Flat set of failure categories; AskQaResult.Failed carries one of these as its kind.
 */
package com.belneto.whatsappcompanion.desktop

// Kinds of Ask AI failures.
enum class AskAiErrorKind {
    ProRequired, AiPointsExhausted, OcrQuotaExceeded, Unrecognizable, NoText, NotFound, Unauthorized,
    Failed, IndexTimeout, UnsupportedServer, SendRejected,
    QaBinding, QaNotFound, QaRetryable, QaPendingSaved
}
