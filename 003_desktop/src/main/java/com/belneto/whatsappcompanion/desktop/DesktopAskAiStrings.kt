package com.belneto.whatsappcompanion.desktop

/** Strings for Ask AI labels, status and error messages. */
internal data class DesktopAskAiStrings(
    val askAi: String,
    val indexing: String,
    val asking: String,
    val truncated: String,
    val close: String,
    val proRequired: String,
    val aiPointsExhausted: String,
    val ocrQuotaExceeded: String,
    val unrecognizable: String,
    val noText: String,
    val notFound: String,
    val attachmentNotFound: String,
    val failed: String,
    val copyLeft: String,
    val indexTimeout: String,
    val unsupportedServer: String,
    val sendRejected: String,
    val qaBinding: String,
    val qaNotFound: String,
    val qaRetryable: String,
    val qaPendingSaved: String,
    val previousStillAnswering: String,
    val assistantMissing: String,
    val staleForward: String,
)
