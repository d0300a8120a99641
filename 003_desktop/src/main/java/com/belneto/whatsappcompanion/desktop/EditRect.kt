/*
 * An integer rectangle with a derived size, clamping to image bounds, and a way to build one from
 * two float points.
 */
package com.belneto.whatsappcompanion.desktop

import kotlin.math.roundToInt

data class EditRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    val width: Int
        get() = right - left

    val height: Int
        get() = bottom - top

    val isEmpty: Boolean
        get() = width <= 0 || height <= 0

    /**
     * Each edge is clamped on its own, so a rectangle that lies wholly outside the image
     * collapses. For example, left 120 and right 150 at width 100 both become 100, and isEmpty is
     * then true.
     */
    fun clampedTo(size: EditSize): EditRect =
        EditRect(
            left = left.coerceIn(0, size.width),
            top = top.coerceIn(0, size.height),
            right = right.coerceIn(0, size.width),
            bottom = bottom.coerceIn(0, size.height),
        )

    companion object {
        // The points are ordered so left is at most right and top at most bottom. For example,
        // (5.6, 2) and (1.2, 8) give 1, 2, 6, 8.
        fun spanning(
            a: EditPoint,
            b: EditPoint,
        ): EditRect =
            EditRect(
                left = minOf(a.x, b.x).roundToInt(),
                top = minOf(a.y, b.y).roundToInt(),
                right = maxOf(a.x, b.x).roundToInt(),
                bottom = maxOf(a.y, b.y).roundToInt(),
            )
    }
}
