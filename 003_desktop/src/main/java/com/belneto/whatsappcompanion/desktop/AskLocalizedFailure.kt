package com.belneto.whatsappcompanion.desktop

// Send failure carrying the user-facing status text and whether it can be retried.
class AskLocalizedFailure(
    val statusText: String,
    val retryable: Boolean,
) : Exception(statusText)
