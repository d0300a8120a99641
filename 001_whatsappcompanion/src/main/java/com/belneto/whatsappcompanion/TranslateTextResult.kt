/*
 * Holds translated text and the detected source language when known.
 */
package com.belneto.whatsappcompanion

data class TranslateTextResult(
    val translatedText: String,
    val detectedLanguage: String?,
)
