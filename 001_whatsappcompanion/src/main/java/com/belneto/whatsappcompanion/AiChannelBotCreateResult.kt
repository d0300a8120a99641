/*
 * Pairs a created bot draft with its chat id and bot user id, both non-null.
 */
package com.belneto.whatsappcompanion

data class AiChannelBotCreateResult(
    val item: AiChannelBotDraft,
    val chatId: String,
    val botUserId: String,
)
