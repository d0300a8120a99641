/*
 * One staged message: its identifier, direction, ISO timestamp and raw JSON.
 */
package com.belneto.whatsappcompanion

data class TelegramStagingMessage(
    val externalMessageId: String,
    val fromMe: Boolean,
    val messageTimestampIso: String,
    val rawJson: String,
)
