package com.belneto.whatsappcompanion.desktop

/**
 * Holds the user-facing texts for image tools and forwarding. Because selectedCount is a lambda,
 * equals compares it by reference, so instances built with separate lambdas never compare equal.
 */
data class DesktopImageToolsStrings(
    val extractText: String,
    val translate: String,
    val showOriginal: String,
    val forward: String,
    val recognizing: String,
    val noText: String,
    val copyAll: String,
    val copied: String,
    val copyFailed: String,
    val close: String,
    val proRequired: String,
    val aiPointsExhausted: String,
    val ocrQuotaExceeded: String,
    val tooLarge: String,
    val unsupported: String,
    val notFound: String,
    val recognitionFailed: String,
    val forwardTitle: String,
    val searchChats: String,
    val loadMoreChats: String,
    val send: String,
    val cancel: String,
    val sending: String,
    val selectedCount: (Int) -> String,
    val forwardLimit: String,
    val sent: String,
    val chatNotFound: String,
    val sourceMissing: String,
    val sendFailed: String,
    val viewOnceNotForwardable: String,
)
