/*
 * Transcription outcome that counts as transcribed only for that status with non-blank text.
 */
package com.belneto.whatsappcompanion

data class TranscribeResult(
    val status: String,
    val text: String?,
    val sourceLanguage: String?,
) {
    val isTranscribed: Boolean
        get() = status == "transcribed" && !text.isNullOrBlank()
}
