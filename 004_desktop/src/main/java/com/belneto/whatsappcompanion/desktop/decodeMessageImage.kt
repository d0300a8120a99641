/*
 * Fetches a chat message's media to a local file and decodes its bytes into a Compose image,
 * returning null if the fetch yields nothing.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage

import org.jetbrains.skia.Image

suspend fun decodeMessageImage(
    config: AuthConfig,
    message: ChatMessage,
): ImageBitmap? {
    val file = DesktopMediaStore.fetchAndStore(config, message) ?: return null
    // Decoding errors from corrupt or unsupported data become null instead of an exception.
    return runCatching {
        Image.makeFromEncoded(file.readBytes()).toComposeImageBitmap()
    }.getOrNull()
}
