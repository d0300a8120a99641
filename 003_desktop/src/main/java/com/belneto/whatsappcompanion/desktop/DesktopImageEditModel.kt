package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import kotlin.math.abs
import kotlin.math.max

/**
 * Whether [message] can be opened in the image editor: a non-view-once, writable image message
 * whose media is still available on the server, in a chat that exists and is not read-only.
 */
fun editAvailable(message: ChatMessage, chat: ChatSummary?): Boolean {
    if (message.isViewOnce) return false
    if (message.readOnly) return false
    if (chat == null || chat.readOnly) return false
    // A message with no media yields a null type and is rejected here.
    if (message.media?.type != "image") return false
    return message.media?.availableOnServer == true
}

/**
 * Convert a point on the viewer canvas into image pixel coordinates, inverting the transform the
 * image is drawn with.
 */
internal fun canvasToImage(point: EditPoint, transform: MediaDisplayTransform): EditPoint {
    val (x, y) = transform.mapCanvasToImage(point.x, point.y)
    return EditPoint(x, y)
}

/** The canvas position where an image-space point currently lands on screen. */
internal fun imageToCanvas(point: EditPoint, transform: MediaDisplayTransform): EditPoint {
    val (x, y) = transform.mapImageToCanvas(point.x, point.y)
    return EditPoint(x, y)
}

/**
 * The dimensions of the working image once [ops] have been applied, in the order they were
 * committed. Crops are clamped to the current size (an empty crop leaves it unchanged), a
 * rotation swaps width and height, and every other op keeps the size.
 */
internal fun imageAfterOps(size: EditSize, ops: List<EditOp>): EditSize {
    var current = size
    for (op in ops) {
        current = when (op) {
            is EditOp.Crop -> {
                val clamped = op.rect.clampedTo(current)
                // A crop that clamps to nothing is ignored, so later ops still see the previous
                // size.
                if (clamped.isEmpty) current else EditSize(clamped.width, clamped.height)
            }
            EditOp.Rotate90 -> EditSize(current.height, current.width)
            else -> current
        }
    }
    return current
}

/**
 * Build the crop marquee rectangle (in the current working image's pixel space) from two canvas
 * points the operator dragged between. With [keepAspect] the rectangle keeps the working image's
 * own height:width proportion: the drag's direction (which quadrant it points toward) is kept,
 * and the size is capped so the rectangle never grows past either image edge from wherever the
 * drag started.
 */
internal fun rectFromCanvasDrag(
    start: EditPoint,
    end: EditPoint,
    transform: MediaDisplayTransform,
    current: EditSize,
    keepAspect: Boolean = false,
): EditRect? {
    val imageStart = canvasToImage(start, transform)
    val imageEnd = canvasToImage(end, transform)
    if (keepAspect && current.width > 0 && current.height > 0) {
        // Height per unit of width for the working image's own proportion.
        val targetHPerW = current.height.toFloat() / current.width.toFloat()
        // Clamping the anchor into the image keeps roomX and roomY non-negative even when the drag
        // starts outside the image.
        val anchor = EditPoint(imageStart.x.coerceIn(0f, current.width.toFloat()), imageStart.y.coerceIn(0f, current.height.toFloat()))
        // The drag's horizontal extent decides the size; the height follows from the proportion.
        val dx = imageEnd.x - imageStart.x
        val dy = imageEnd.y - imageStart.y
        var w = abs(dx)
        var h = w * targetHPerW
        // Cap the rectangle to remaining room from the anchor in the drag's direction, on either axis.
        val roomX = if (dx >= 0) current.width - anchor.x else anchor.x
        val roomY = if (dy >= 0) current.height - anchor.y else anchor.y
        // Width is capped first and height second. Shrinking h then shrinks w in the same
        // proportion, so the result fits both axes. Example: 400x300 image, anchor (100,50),
        // dx=+400: w=300, h=225, roomY=250, giving the rect 100..400 by 50..275.
        if (w > roomX) { w = roomX; h = w * targetHPerW }
        if (h > roomY) { h = roomY; w = if (targetHPerW == 0f) 0f else h / targetHPerW }
        // The signs of dx and dy carry the drag's quadrant into the end point, and spanning orders
        // the corners.
        val constrainedEnd = EditPoint(anchor.x + (if (dx >= 0) w else -w), anchor.y + (if (dy >= 0) h else -h))
        val rect = EditRect.spanning(anchor, constrainedEnd).clampedTo(current)
        return rect.takeUnless { it.isEmpty }
    }
    val rect = EditRect.spanning(imageStart, imageEnd).clampedTo(current)
    // Empty (e.g. a click with no real drag) means "no selection".
    return rect.takeUnless { it.isEmpty }
}

internal const val EDIT_HISTORY_LIMIT = 30
internal val EDITOR_BRUSH_WIDTH_FACTORS = listOf(0.004f, 0.008f, 0.016f)
internal val EDITOR_TEXT_SIZE_FACTORS = listOf(0.020f, 0.030f, 0.045f, 0.065f, 0.090f)
internal val EDITOR_MOSAIC_BLOCK_FACTORS = listOf(0.010f, 0.020f, 0.040f)

/** A stroke/text size expressed as a fraction of the working image's longest side, kept
 * resolution-independent so it renders consistently regardless of the source photo's dimensions. */
internal fun editorSizeFor(size: EditSize, factor: Float, minimum: Float): Float =
    max(minimum, max(size.width, size.height) * factor)

internal val EDITOR_COLORS = listOf(
    0xFFFFFFFF.toInt(),
    0xFF000000.toInt(),
    0xFFE53935.toInt(),
    0xFFFDD835.toInt(),
    0xFF43A047.toInt(),
    0xFF1E88E5.toInt(),
    0xFF8E24AA.toInt(),
    0xFF9E9E9E.toInt(),
)
