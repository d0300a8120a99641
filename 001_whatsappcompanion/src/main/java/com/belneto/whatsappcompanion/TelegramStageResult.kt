/*
 * Holds a staging run's batch count and optional staged and imported totals.
 */
package com.belneto.whatsappcompanion

data class TelegramStageResult(
    val batches: Int,
    val stagedMessages: Int?,
    val importedMessages: Int?,
)
