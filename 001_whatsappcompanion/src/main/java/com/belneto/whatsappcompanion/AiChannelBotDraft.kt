/*
 * Holds a bot's id, name and optional persona, without the chat id that AiChannelBot carries.
 */
package com.belneto.whatsappcompanion

data class AiChannelBotDraft(
    val id: String,
    val name: String,
    val persona: String?,
)
