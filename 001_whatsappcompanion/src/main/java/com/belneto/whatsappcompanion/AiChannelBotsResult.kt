/*
 * Bundles a list of bot drafts with the availability state of the AI channel.
 */
package com.belneto.whatsappcompanion

data class AiChannelBotsResult(
    val availability: AiChannelAvailability,
    val drafts: List<AiChannelBotDraft>,
)
