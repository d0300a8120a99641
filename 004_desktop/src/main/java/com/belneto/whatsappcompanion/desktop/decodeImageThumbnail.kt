package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import java.io.File

import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/** Longest edge, in px, that a thumbnail decoded from a full image is scaled down to. */
const val MEDIA_THUMBNAIL_MAX_EDGE = 320

/**
 * Decodes a stored image file as a thumbnail whose longest edge is at most
 * [MEDIA_THUMBNAIL_MAX_EDGE] px, keeping the aspect ratio; null when the file cannot be read or
 * decoded.
 */
fun decodeImageThumbnail(file: File): ImageBitmap? = runCatching {
    val image = Image.makeFromEncoded(file.readBytes())
    val longest = maxOf(image.width, image.height)
    if (longest <= MEDIA_THUMBNAIL_MAX_EDGE) {
        image.toComposeImageBitmap()
    } else {
        val scale = MEDIA_THUMBNAIL_MAX_EDGE.toFloat() / longest
        // Each side is kept at 1 px or more, so very thin images still scale.
        val w = (image.width * scale).toInt().coerceAtLeast(1)
        val h = (image.height * scale).toInt().coerceAtLeast(1)
        val surface = Surface.makeRasterN32Premul(w, h)
        surface.canvas.drawImageRect(
            image,
            Rect.makeWH(image.width.toFloat(), image.height.toFloat()),
            Rect.makeWH(w.toFloat(), h.toFloat()),
            FilterMipmap(FilterMode.LINEAR, MipmapMode.NONE),
            Paint(),
            true,
        )
        surface.makeImageSnapshot().toComposeImageBitmap()
    }
}.getOrNull()
