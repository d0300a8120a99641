package com.belneto.whatsappcompanion.desktop

/**
 * Pure display<->source-image mapping for the Media tab.
 * Draws the image at [scale] about canvas center + [panX]/[panY], rotated by
 * [rotationDegrees].
 */
data class MediaDisplayTransform(
    val scale: Float,
    val rotationDegrees: Int,
    val panX: Float,
    val panY: Float,
    val canvasW: Float,
    val canvasH: Float,
    val imageW: Int,
    val imageH: Int,
) {
    /** Source-image point to canvas point. */
    fun mapImageToCanvas(x: Float, y: Float): Pair<Float, Float> {
        // The offset is taken from the image center. Image 100x50, point (100,25), no rotation,
        // scale 2, canvas 400x300, no pan: offset (50,0) maps to (300,150).
        val (rx, ry) = rotateOffset(x - imageW / 2f, y - imageH / 2f, rotationDegrees)
        return Pair(canvasW / 2f + panX + rx * scale, canvasH / 2f + panY + ry * scale)
    }

    /** Canvas point to source-image point (inverse). */
    fun mapCanvasToImage(x: Float, y: Float): Pair<Float, Float> {
        // Zero scale maps every canvas point to the image center instead of dividing by zero.
        val inverseScale = if (scale == 0f) 0f else 1f / scale
        val rx = (x - canvasW / 2f - panX) * inverseScale
        val ry = (y - canvasH / 2f - panY) * inverseScale
        // This undoes the forward map in reverse order: pan and scale first, then the negated
        // rotation.
        val (dx, dy) = rotateOffset(rx, ry, -rotationDegrees)
        return Pair(dx + imageW / 2f, dy + imageH / 2f)
    }
}
