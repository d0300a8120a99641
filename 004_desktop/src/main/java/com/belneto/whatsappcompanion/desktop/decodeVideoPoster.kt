/*
 * Fetches a video message's thumbnail bytes from its thumbnail URL and decodes them into a poster
 * image, yielding null when nothing is fetched.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.ImageBitmap

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.fetchMediaBytes

suspend fun decodeVideoPoster(config: AuthConfig, message: ChatMessage): ImageBitmap? {
    return fetchMediaBytes(config, mediaThumbnailUrl(message))?.let(::decodeEncodedImage)
}
