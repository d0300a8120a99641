/*
 * One selectable language: its code, display label and flag emoji.
 */
package com.belneto.whatsappcompanion

data class LanguageOption(
    val code: String,
    val label: String,
    val flag: String,
)
