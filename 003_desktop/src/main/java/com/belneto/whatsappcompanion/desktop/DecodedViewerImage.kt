/*
 * Pairs a message ID with its optional decoded bitmap and pixel dimensions.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.ImageBitmap

data class DecodedViewerImage(
    val messageId: String,
    val bitmap: ImageBitmap?,
    val width: Int,
    val height: Int,
)
