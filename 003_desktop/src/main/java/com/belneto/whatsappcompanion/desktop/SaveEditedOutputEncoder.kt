/*
 * Encodes an edited image for saving by passing it and its quality straight to encodeEditedAt.
 */
package com.belneto.whatsappcompanion.desktop

import java.awt.image.BufferedImage

internal fun encodeEditedForSave(image: BufferedImage, quality: Float): EncodedImage =
    encodeEditedAt(image, quality)
