package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import org.jetbrains.skia.Image

/**
 * Decodes encoded image bytes (JPEG, PNG, WebP, GIF's first frame); null when they do not decode.
 */
fun decodeEncodedImage(bytes: ByteArray): ImageBitmap? =
    runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
