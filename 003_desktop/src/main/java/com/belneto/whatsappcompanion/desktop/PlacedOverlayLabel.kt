package com.belneto.whatsappcompanion.desktop

/**
 * One overlay text placed at its rectangle on the viewer canvas.
 */
data class PlacedOverlayLabel(
    val text: String,
    val rect: OverlayRect
)
