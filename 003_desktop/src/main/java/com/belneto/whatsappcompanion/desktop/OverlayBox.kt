/*
 * Holds a rectangle as its minimum and maximum y and x coordinates.
 */
package com.belneto.whatsappcompanion.desktop

data class OverlayBox(
    val ymin: Int,
    val xmin: Int,
    val ymax: Int,
    val xmax: Int
)
