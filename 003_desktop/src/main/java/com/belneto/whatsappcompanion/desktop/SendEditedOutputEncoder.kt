/*
 * Encodes an edited image for sending through encodeEditedAt, the same path the save encoder uses.
 */
package com.belneto.whatsappcompanion.desktop

import java.awt.image.BufferedImage

internal fun encodeEditedForSend(image: BufferedImage, quality: Float): EncodedImage =
    encodeEditedAt(image, quality)
