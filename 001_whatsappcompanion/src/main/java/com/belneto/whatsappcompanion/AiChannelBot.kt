/*
 * Describes a bot by id and name, with an optional persona and chat id.
 */
package com.belneto.whatsappcompanion

data class AiChannelBot(
    val id: String,
    val name: String,
    val persona: String?,
    val chatId: String?,
)
