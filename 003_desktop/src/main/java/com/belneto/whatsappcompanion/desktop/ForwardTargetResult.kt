/*
 * Records one chat's forward outcome, with an optional send id that defaults to null.
 */
package com.belneto.whatsappcompanion.desktop

data class ForwardTargetResult(
    val chatId: String,
    val outcome: ForwardTargetOutcome,
    val sendId: String? = null,
)
