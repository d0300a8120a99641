package com.belneto.whatsappcompanion.desktop

/**
 * A rectangle in canvas pixels, left and top inclusive of the origin.
 */
data class OverlayRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    val width: Float
        get() = right - left

    val height: Float
        get() = bottom - top
}
