/*
 * Describes one planned archive file: its account, file name, volume plan, and its position among
 * that account's volumes.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.FcaVolumePlan

data class PlannedArchiveFile(
    val accountId: String,
    val fileName: String,
    val volume: FcaVolumePlan,
    val volumeIndex: Int,
    val volumeTotal: Int
)
