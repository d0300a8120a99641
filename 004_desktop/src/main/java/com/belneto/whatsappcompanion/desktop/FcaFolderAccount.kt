/*
 * Holds an archive's file list, whether it is complete, and the missing labels.
 */
package com.belneto.whatsappcompanion.desktop

data class FcaFolderAccount(
    val archiveId: String,
    val files: List<String>,
    val complete: Boolean,
    val missingLabels: List<String>,
)
