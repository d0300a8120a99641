/*
 * Holds encoded image bytes together with their MIME type and file extension.
 */
package com.belneto.whatsappcompanion.desktop

class EncodedImage(
    val bytes: ByteArray,
    val mimeType: String,
    val fileExtension: String,
)
