/*
 * Holds the longest text combination with its measured and final widths in dp.
 */
package com.belneto.whatsappcompanion.desktop

data class ConversationLanguageMenuWidthMeasurement(
    val longestCombination: String,
    val measuredTextWidthDp: Float,
    val finalWidthDp: Float
)
