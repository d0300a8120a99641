package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.AnimationFrameInfo
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/** Default longest edge, in px, that decoded avatar frames are scaled down to. */
const val DESKTOP_AVATAR_DECODE_MAX_EDGE = 256

/**
 * Decodes a contact-avatar blob: animated payloads yield every frame, still payloads one frame.
 * Undecodable bytes yield null so the caller can keep its placeholder. Frames are scaled so the
 * longest edge is at most [maxEdge] px.
 */
fun decodeDesktopAvatar(
    bytes: ByteArray,
    maxEdge: Int = DESKTOP_AVATAR_DECODE_MAX_EDGE,
): DesktopAvatarFrames? =
    decodeDesktopAvatarWithCodec(bytes, maxEdge) ?: runCatching {
        // Fallback when the codec path fails. It yields one still frame with duration 0.
        DesktopAvatarFrames(listOf(scaleAvatarImage(Image.makeFromEncoded(bytes), maxEdge)), listOf(0))
    }.getOrNull()

private fun decodeDesktopAvatarWithCodec(
    bytes: ByteArray,
    maxEdge: Int,
): DesktopAvatarFrames? =
    try {
        val codec = Codec.makeFromData(Data.makeFromBytes(bytes))
        // A codec that reports zero frames still gets one read, at index 0.
        val frameCount = codec.frameCount.coerceAtLeast(1)
        val bitmap = Bitmap()
        // The bitmap has the full source size. Scaling happens per frame afterwards.
        if (!bitmap.allocPixels(codec.imageInfo)) return null
        val frames = ArrayList<ImageBitmap>(frameCount)
        val durations = ArrayList<Int>(frameCount)
        for (index in 0 until frameCount) {
            // Every frame is decoded into the same bitmap and snapshotted before the next one.
            codec.readPixels(bitmap, index)
            frames.add(scaleAvatarImage(Image.makeFromBitmap(bitmap), maxEdge))
            durations.add(frameDurationMs(codec.framesInfo, index))
        }
        DesktopAvatarFrames(frames, durations)
    } catch (e: Exception) {
        // Any failure here, including a bad frame mid-animation, discards all frames so the
        // still-image path runs instead.
        null
    }

private fun frameDurationMs(
    info: Array<AnimationFrameInfo>,
    index: Int,
): Int {
    val raw = info.getOrNull(index)?.duration ?: 0
    // A missing or non-positive duration becomes 100 ms, and a positive one is raised to at least
    // 20. For example, 0 → 100, 10 → 20, 40 → 40.
    return if (raw <= 0) 100 else raw.coerceAtLeast(20)
}

/** Resamples [image] so the longest edge is at most [maxEdge], preserving aspect; returns the
 * image unscaled when already small enough or when [maxEdge] is not positive. */
internal fun scaleAvatarImage(
    image: Image,
    maxEdge: Int,
): ImageBitmap {
    val longest = maxOf(image.width, image.height)
    return if (longest > maxEdge && maxEdge > 0) {
        // Example: 1024x512 with maxEdge 256 gives scale 0.25, so 256x128.
        val scale = maxEdge.toFloat() / longest
        // Truncation can reach 0 on very thin images, for example 2000x3 → 256x0, so each side is
        // kept at 1 or more.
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
    } else {
        image.toComposeImageBitmap()
    }
}
