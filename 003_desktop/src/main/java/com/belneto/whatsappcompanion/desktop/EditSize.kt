/*
 * An integer width and height, used as the bounds that clampedTo coerces edges into.
 */
package com.belneto.whatsappcompanion.desktop

data class EditSize(
    val width: Int,
    val height: Int,
)
