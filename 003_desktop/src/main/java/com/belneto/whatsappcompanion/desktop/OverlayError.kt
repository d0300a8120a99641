/*
 * Enumerates the failure reasons that an overlay request can report.
 */
package com.belneto.whatsappcompanion.desktop

enum class OverlayError {
    ProRequired,
    AiPointsExhausted,
    OcrQuotaExceeded,
    TooLarge,
    Unsupported,
    NotFound,
    Unauthorized,
    Failed
}
