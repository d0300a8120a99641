package com.belneto.whatsappcompanion.desktop

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.ImageWriter
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.jetbrains.skia.Image

/** Default JPEG quality for edited images. */
const val EDITED_JPEG_QUALITY = 0.92f

/** Progressively more aggressive JPEG qualities used to fit an edited image under the send limit. */
val EDITED_SEND_JPEG_QUALITIES = listOf(0.85f, 0.75f, 0.6f)
/**
 * Each shrink scales the current, already shrunk image, so the factor compounds. A 4000 px edge
 * becomes 3200, then 2560, then 2048 (0.8³ ≈ 0.51 of the edge, about 26% of the pixels).
 */
const val EDITED_SEND_SHRINK_FACTOR = 0.8
const val EDITED_SEND_MAX_SHRINKS = 3

/** Longest edge of the in-editor preview; edits are still applied at full resolution before export. */
const val EDITOR_PREVIEW_MAX_EDGE = 1600

/**
 * Decode base image bytes into a full-resolution [BufferedImage], or null when unsupported.
 *
 * The result is normalised to [BufferedImage.TYPE_INT_ARGB] so every [EditOp] can blend with alpha.
 */
fun decodeEditorBase(bytes: ByteArray): BufferedImage? {
    // Read from the raw bytes before decoding, because the decoded image carries no EXIF data.
    val orientation = exifOrientation(bytes)
    // ImageIO does not apply EXIF orientation, so it is corrected explicitly.
    val awt = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
    if (awt != null) {
        return orientAwtImage(toArgb(awt), orientation)
    }
    return runCatching {
        // Any exception from this call or from the fallback decode becomes a null result through
        // runCatching.
        Image.makeFromEncoded(bytes).close()
        val decoded = decodeToAwtImage(bytes) ?: return@runCatching null
        // Only correct orientation when the Skia decoder has not already applied it.
        if (orientation != 1 && !skiaMakeFromEncodedAppliesJpegExif) {
            orientAwtImage(toArgb(decoded), orientation)
        } else {
            toArgb(decoded)
        }
    }.getOrNull()
}

/**
 * Whether Skia's [Image.makeFromEncoded] already turns a JPEG upright by its EXIF orientation.
 * Probed once with a 2x1 JPEG tagged orientation 6 (a quarter turn): an applied tag decodes as 1x2.
 */
val skiaMakeFromEncodedAppliesJpegExif: Boolean by lazy {
    runCatching {
        val plain = ByteArrayOutputStream().also { out ->
            ImageIO.write(BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB), "jpg", out)
        }.toByteArray()
        // APP1 segment: "Exif\0\0", a big-endian TIFF header and one IFD entry (0x0112, SHORT, 1, 6).
        val app1 = byteArrayOf(
            0xFF.toByte(), 0xE1.toByte(), 0x00, 0x22,
            0x45, 0x78, 0x69, 0x66, 0x00, 0x00,
            0x4D, 0x4D, 0x00, 0x2A, 0x00, 0x00, 0x00, 0x08,
            0x00, 0x01,
            0x01, 0x12, 0x00, 0x03, 0x00, 0x00, 0x00, 0x01, 0x00, 0x06, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
        )
        // The segment goes right after the start-of-image marker.
        val tagged = plain.copyOfRange(0, 2) + app1 + plain.copyOfRange(2, plain.size)
        val decoded = Image.makeFromEncoded(tagged)
        try {
            decoded.width == 1 && decoded.height == 2
        } finally {
            decoded.close()
        }
    }.getOrDefault(false)
}

/** Rotate/flip [image] for EXIF [orientation]; values outside 2..8 return [image] unchanged. */
fun orientAwtImage(image: BufferedImage, orientation: Int): BufferedImage {
    if (orientation !in 2..8) return image
    val w = image.width
    val h = image.height
    val swap = orientation in 5..8 // 90°/270° rotations swap width and height
    val out = BufferedImage(if (swap) h else w, if (swap) w else h, BufferedImage.TYPE_INT_ARGB)
    for (y in 0 until out.height) {
        for (x in 0 until out.width) {
            // Inverse mapping: locate the source pixel feeding this output pixel.
            val (sx, sy) = when (orientation) {
                2 -> Pair(w - 1 - x, y)
                3 -> Pair(w - 1 - x, h - 1 - y)
                4 -> Pair(x, h - 1 - y)
                5 -> Pair(y, x)
                // Same mapping as rotateClockwise: orientation 6 is undone by one clockwise
                // quarter turn.
                6 -> Pair(y, h - 1 - x)
                7 -> Pair(w - 1 - y, h - 1 - x)
                else -> Pair(w - 1 - y, x) // 8
            }
            out.setRGB(x, y, image.getRGB(sx, sy))
        }
    }
    return out
}

/**
 * Apply [ops] to [base] in order, returning a new full-size image. [base] is not mutated.
 */
fun renderEdits(base: BufferedImage, ops: List<EditOp>): BufferedImage {
    // Forced copy. Stroke, text and mosaic draw into the image in place, so without it they would
    // alter the caller's base.
    var image = toArgb(base, force = true)
    ops.forEach { op ->
        image = when (op) {
            is EditOp.Stroke -> drawStroke(image, op)
            is EditOp.TextOp -> drawText(image, op)
            is EditOp.Mosaic -> applyMosaic(image, op)
            is EditOp.Crop -> applyCrop(image, op)
            // Ops apply in list order, so each op's coordinates are in the image space left by
            // earlier crops and rotations.
            EditOp.Rotate90 -> rotateClockwise(image)
        }
    }
    return image
}

/**
 * Export-resolution render of [ops] over [base]: identical to [renderEdits].
 */
fun renderForOutput(base: BufferedImage, ops: List<EditOp>): BufferedImage = renderEdits(base, ops)

/**
 * Long-edge-limited preview render for the editor: applies the same [ops] as [renderForOutput] (so
 * [EditOp] coordinates stay in original-image space), then downscales once for display. Images whose
 * long edge already fits within [maxEdge] are returned at full size.
 */
fun renderForPreview(
    base: BufferedImage,
    ops: List<EditOp>,
    maxEdge: Int = EDITOR_PREVIEW_MAX_EDGE,
): BufferedImage {
    val full = renderEdits(base, ops)
    val longEdge = max(full.width, full.height)
    if (longEdge <= maxEdge) return full
    // Example: 4000x3000 with maxEdge 1600 gives factor 0.4, so the preview is 1600x1200.
    return scaleImage(full, maxEdge.toDouble() / longEdge.toDouble())
}

/**
 * Encode [image] to bytes for sending: PNG when it carries any transparency (preserves alpha and a
 * crisp lossless look), otherwise JPEG at [EDITED_JPEG_QUALITY].
 */
fun encodeEdited(image: BufferedImage): EncodedImage = encodeEditedAt(image, EDITED_JPEG_QUALITY)

fun encodeEditedAt(image: BufferedImage, jpegQuality: Float): EncodedImage =
    if (hasTransparency(image)) {
        // PNG is lossless, so jpegQuality does not affect it.
        EncodedImage(encodePng(image), "image/png", "png")
    } else {
        EncodedImage(encodeJpeg(image, jpegQuality), "image/jpeg", "jpg")
    }

/**
 * Encode [image] for sending, guaranteeing the result is within [limit] bytes when at all possible.
 *
 * Images that already fit at the default quality are returned as-is. Anything over budget is
 * compressed progressively (lower JPEG quality, then a gentle downscale and a matching quality drop).
 * Returns null only if no attempt fits (for example when transparency forces a large lossless PNG
 * that cannot be shrunk enough).
 */
internal fun fitEditedForSend(
    image: BufferedImage,
    limit: Int,
    encoder: (BufferedImage, Float) -> EncodedImage = ::encodeEditedAt,
): EncodedImage? {
    var current = image
    var encoded = encoder(current, EDITED_JPEG_QUALITY)
    if (encoded.bytes.size <= limit) return encoded
    // Transparency forces PNG, which ignores JPEG quality; only downscaling can shrink it.
    val isJpeg = encoded.mimeType == "image/jpeg"
    if (isJpeg) {
        for (quality in EDITED_SEND_JPEG_QUALITIES) {
            encoded = encoder(current, quality)
            if (encoded.bytes.size <= limit) return encoded
        }
    }
    // Still too large: shrink the image, re-checking the size after each step.
    val shrinkQuality = if (isJpeg) EDITED_SEND_JPEG_QUALITIES.last() else EDITED_JPEG_QUALITY
    repeat(EDITED_SEND_MAX_SHRINKS) {
        // Scales the previous attempt rather than the original, so the size reduction accumulates
        // across iterations.
        current = scaleImage(current, EDITED_SEND_SHRINK_FACTOR)
        encoded = encoder(current, shrinkQuality)
        if (encoded.bytes.size <= limit) return encoded
    }
    // At most 7 encodes for JPEG (1 default, 3 qualities, 3 shrinks) and 4 for PNG.
    return null
}

fun hasTransparency(image: BufferedImage): Boolean {
    // Opaque colour models skip the scan. Otherwise the scan stops at the first non-opaque pixel,
    // so fully opaque ARGB images are checked pixel by pixel.
    if (!image.colorModel.hasAlpha()) return false
    for (y in 0 until image.height) {
        for (x in 0 until image.width) {
            val alpha = (image.getRGB(x, y) ushr 24)
            if (alpha != 0xFF) return true
        }
    }
    return false
}

private fun toArgb(source: BufferedImage, force: Boolean = false): BufferedImage {
    // Without force this returns the same instance, which callers may then mutate.
    if (!force && source.type == BufferedImage.TYPE_INT_ARGB) return source
    val out = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_ARGB)
    out.createGraphics().apply {
        // Src copies source alpha exactly instead of blending it over the blank destination.
        composite = AlphaComposite.Src
        drawImage(source, 0, 0, null)
        dispose()
    }
    return out
}

private fun drawStroke(image: BufferedImage, op: EditOp.Stroke): BufferedImage {
    if (op.points.isEmpty()) return image
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = Color(op.color, true)
    val width = op.width.coerceAtLeast(1f)
    // A path holding only a moveTo draws nothing, so a single point is filled as a dot whose
    // diameter equals the stroke width.
    if (op.points.size == 1) {
        val centre = op.points.first()
        val radius = width / 2f
        g.fill(Ellipse2D.Float(centre.x - radius, centre.y - radius, width, width))
    } else {
        g.stroke = BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        val path = Path2D.Float()
        path.moveTo(op.points.first().x, op.points.first().y)
        op.points.drop(1).forEach { path.lineTo(it.x, it.y) }
        g.draw(path)
    }
    g.dispose()
    // The stroke is drawn into the passed image, which is returned as the same instance.
    return image
}

/** Font used for editor text, at [size] points (at least 1). */
fun editorFont(size: Float): Font = Font("SansSerif", Font.PLAIN, 12).deriveFont(size.coerceAtLeast(1f))

private fun drawText(image: BufferedImage, op: EditOp.TextOp): BufferedImage {
    if (op.text.isBlank()) return image
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    g.font = editorFont(op.size)
    g.color = Color(op.color, true)
    val metrics = g.fontMetrics
    // The anchor is the top of the text, so the first baseline sits one ascent below it. Each
    // further line moves down by the font height.
    var baseline = op.anchor.y + metrics.ascent
    op.text.lines().forEach { line ->
        g.drawString(line, op.anchor.x, baseline)
        baseline += metrics.height
    }
    g.dispose()
    return image
}

private fun applyMosaic(image: BufferedImage, op: EditOp.Mosaic): BufferedImage {
    // Clamping to the image bounds means a rectangle entirely outside yields an empty rect and no
    // change.
    val rect = op.rect.clampedTo(EditSize(image.width, image.height))
    if (rect.isEmpty) return image
    val block = op.blockSize.coerceAtLeast(1)
    var by = rect.top
    while (by < rect.bottom) {
        // Edge blocks are cut short. With block 10 and a rect width of 25, columns come out as 10,
        // 10 and 5.
        val bh = min(block, rect.bottom - by)
        var bx = rect.left
        while (bx < rect.right) {
            val bw = min(block, rect.right - bx)
            // Long sums avoid overflow in large blocks.
            var rSum = 0L
            var gSum = 0L
            var bSum = 0L
            var aSum = 0L
            for (y in by until by + bh) {
                for (x in bx until bx + bw) {
                    val argb = image.getRGB(x, y)
                    aSum += (argb ushr 24) and 0xFF
                    rSum += (argb ushr 16) and 0xFF
                    gSum += (argb ushr 8) and 0xFF
                    bSum += argb and 0xFF
                }
            }
            val count = (bw * bh).toDouble()
            val a = (aSum / count).roundToInt()
            val r = (rSum / count).roundToInt()
            val gr = (gSum / count).roundToInt()
            val b = (bSum / count).roundToInt()
            // Each channel average is 0..255, so packing cannot spill into a neighbouring channel.
            val average = (a shl 24) or (r shl 16) or (gr shl 8) or b
            for (y in by until by + bh) {
                for (x in bx until bx + bw) {
                    image.setRGB(x, y, average)
                }
            }
            bx += block
        }
        by += block
    }
    return image
}

private fun applyCrop(image: BufferedImage, op: EditOp.Crop): BufferedImage {
    val rect = op.rect.clampedTo(EditSize(image.width, image.height))
    if (rect.isEmpty) return image
    // Crop always returns a new image sized to the clamped rect.
    val out = BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB)
    for (y in 0 until rect.height) {
        for (x in 0 until rect.width) {
            out.setRGB(x, y, image.getRGB(rect.left + x, rect.top + y))
        }
    }
    return out
}

private fun rotateClockwise(image: BufferedImage): BufferedImage {
    val w = image.width
    val h = image.height
    // A quarter turn swaps width and height.
    val out = BufferedImage(h, w, BufferedImage.TYPE_INT_ARGB)
    for (y in 0 until w) {
        for (x in 0 until h) {
            // Clockwise: output (x, y) takes source (y, h - 1 - x).
            out.setRGB(x, y, image.getRGB(y, h - 1 - x))
        }
    }
    return out
}

private fun scaleImage(source: BufferedImage, factor: Double): BufferedImage {
    // Never below 1 px. For example, 0.8 of a 1 px edge rounds to 1.
    val w = kotlin.math.max(1, (source.width * factor).roundToInt())
    val h = kotlin.math.max(1, (source.height * factor).roundToInt())
    val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
    out.createGraphics().apply {
        composite = AlphaComposite.Src
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        drawImage(source, 0, 0, w, h, null)
        dispose()
    }
    return out
}

private fun encodeJpeg(image: BufferedImage, quality: Float): ByteArray {
    // JPEG has no alpha channel: flatten onto white and write RGB.
    val rgb = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
    val g = rgb.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, image.width, image.height)
    g.drawImage(image, 0, 0, null)
    g.dispose()
    val writer: ImageWriter = ImageIO.getImageWritersByFormatName("jpeg").next()
    val out = ByteArrayOutputStream()
    try {
        ImageIO.createImageOutputStream(out).use { ios ->
            writer.output = ios
            val param = writer.defaultWriteParam
            param.compressionMode = ImageWriteParam.MODE_EXPLICIT
            // Out-of-range qualities are clamped rather than rejected by the writer.
            param.compressionQuality = quality.coerceIn(0f, 1f)
            writer.write(null, IIOImage(rgb, null, null), param)
        }
    } finally {
        // Disposed in finally so the writer is released even when writing throws.
        writer.dispose()
    }
    return out.toByteArray()
}

private fun encodePng(image: BufferedImage): ByteArray {
    val out = ByteArrayOutputStream()
    ImageIO.write(image, "png", out)
    return out.toByteArray()
}
