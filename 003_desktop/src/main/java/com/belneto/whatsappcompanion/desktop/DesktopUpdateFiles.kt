package com.belneto.whatsappcompanion.desktop

import java.io.File

/**
 * part receives the download; it becomes msi only once verified.
 */
internal data class DesktopUpdateFiles(
    val msi: File,
    val part: File,
    val log: File,
)
