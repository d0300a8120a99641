/*
 * Describes one account's planned archive as a list of files plus the name of an index file.
 */
package com.belneto.whatsappcompanion.desktop

data class PlannedAccountArchive(
    val accountId: String,
    val displayLabel: String,
    val files: List<PlannedArchiveFile>,
    val indexFileName: String
) {
    /**
     * These totals are summed from the files' volume plans on every access, so an empty list gives
     * 0 and isSplit false.
     */
    val messageCount: Int get() = files.sumOf { it.volume.messageCount }
    val estimatedBytes: Long get() = files.sumOf { it.volume.estimatedBytes }
    val isSplit: Boolean get() = files.size > 1
}
