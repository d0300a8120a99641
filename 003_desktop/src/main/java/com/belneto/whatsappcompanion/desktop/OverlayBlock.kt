/*
 * Pairs a region's original and translated text with its four bounding coordinates.
 */
package com.belneto.whatsappcompanion.desktop

data class OverlayBlock(
    val ymin: Int,
    val xmin: Int,
    val ymax: Int,
    val xmax: Int,
    val original: String,
    val translated: String
) {
    /**
     * A new OverlayBox is built from the same coordinates on every access.
     */
    val box: OverlayBox
        get() = OverlayBox(ymin = ymin, xmin = xmin, ymax = ymax, xmax = xmax)
}
