/*
 * Four counts for an import's outcome: successful, empty and failed items, plus messages.
 */
package com.belneto.whatsappcompanion.desktop

data class ImportHistorySummary(
    val successCount: Int,
    val emptyCount: Int,
    val failureCount: Int,
    val messageCount: Int,
)
