package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.ImageBitmap

import java.io.File

import org.jetbrains.skia.Image

/** Longest edge, in px, that a thumbnail decoded from a full image is scaled down to. */
const val MEDIA_THUMBNAIL_MAX_EDGE = 320

/**
 * Decodes a stored image file as a thumbnail whose longest edge is at most
 * [MEDIA_THUMBNAIL_MAX_EDGE] px, keeping the aspect ratio; null when the file cannot be read or
 * decoded.
 */
fun decodeImageThumbnail(file: File): ImageBitmap? = runCatching {
    scaleAvatarImage(Image.makeFromEncoded(file.readBytes()), MEDIA_THUMBNAIL_MAX_EDGE)
}.getOrNull()
