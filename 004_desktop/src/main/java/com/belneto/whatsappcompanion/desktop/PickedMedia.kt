package com.belneto.whatsappcompanion.desktop

import java.io.File

/**
 * A media item the user picked to attach to an outgoing message: the picked file's bytes (base64)
 * plus the source File when it lives on disk.
 */
data class PickedMedia(val messageType: String, val base64: String, val mimeType: String, val fileName: String, val sourceFile: File? = null)
