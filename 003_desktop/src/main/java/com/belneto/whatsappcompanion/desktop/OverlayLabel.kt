/*
 * Couples one piece of label text with its OverlayBox.
 */
package com.belneto.whatsappcompanion.desktop

data class OverlayLabel(
    val text: String,
    val box: OverlayBox
)
