/*
 * Holds one string each for input language, output language, tone and gender, visible only in this
 * file.
 */
package com.belneto.whatsappcompanion.desktop

private data class ConversationLanguageMenuStrings(
    val inputLanguage: String,
    val outputLanguage: String,
    val tone: String,
    val gender: String,
)
