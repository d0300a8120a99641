package com.belneto.whatsappcompanion

/**
 * One emoji reaction on a message.
 *
 * @property by the reactor's name.
 * @property emoji the reaction emoji.
 */
data class FcaReaction(
    val by: String,
    val emoji: String,
)
