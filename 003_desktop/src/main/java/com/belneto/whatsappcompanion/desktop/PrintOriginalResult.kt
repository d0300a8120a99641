package com.belneto.whatsappcompanion.desktop

/**
 * Outcome of printing an image: the print dialog can be cancelled apart from a failed print.
 */
internal enum class PrintOriginalResult {
    Printed,
    Cancelled,
    Failed,
}
