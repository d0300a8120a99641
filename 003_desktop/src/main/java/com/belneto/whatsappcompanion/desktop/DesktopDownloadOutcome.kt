/*
 * Result of a download: its status and, optionally, the MSI file.
 */
package com.belneto.whatsappcompanion.desktop

import java.io.File

data class DesktopDownloadOutcome(
    val status: DesktopDownloadStatus,
    val msi: File? = null
)
