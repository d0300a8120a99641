/*
 * Holds a poll status string, plus a phone code hash and an error that may each be null.
 */
package com.belneto.whatsappcompanion.desktop

data class TelegramLoginPollResult(
    val status: String,
    val phoneCodeHash: String?,
    val error: String?,
)
