/*
 * A position as Float x and y, used for stroke points, text anchors and rectangle corners.
 */
package com.belneto.whatsappcompanion.desktop

data class EditPoint(
    val x: Float,
    val y: Float,
)
