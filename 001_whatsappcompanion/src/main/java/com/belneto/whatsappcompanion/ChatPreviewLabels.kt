/*
 * Holds the per-language strings used to show chat previews, and maps the fixed English preview
 * words that arrive from the backend onto those translated labels.
 */
package com.belneto.whatsappcompanion

import java.util.Locale

internal data class ChatPreviewLabels(
    val noMessages: String,
    val message: String,
    val nonText: String,
    val voice: String,
    val photo: String,
    val video: String,
    val document: String,
    val sticker: String,
    val location: String,
    val viewOnce: String,
    val you: String,
    val yesterday: String,
    val locale: Locale
) {
    /**
     * The lowercasing uses Locale.US, so matching ignores case and does not depend on the device
     * locale. Any other text is returned unchanged, with its original casing.
     */
    fun localizeBackendPreview(preview: String): String = when (preview.lowercase(Locale.US)) {
        "voice message" -> voice
        "photo" -> photo
        "video" -> video
        "document" -> document
        "sticker" -> sticker
        "location" -> location
        "view-once message", "view once message" -> viewOnce
        "non-text message" -> nonText
        "message" -> message
        else -> preview
    }
}
