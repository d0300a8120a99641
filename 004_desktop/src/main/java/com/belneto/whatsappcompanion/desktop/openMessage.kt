/*
 * Hands a chat message to the desktop media opener to open it.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage

suspend fun openMessage(config: AuthConfig, message: ChatMessage) {
    DesktopMediaOpener.open(config, message)
}
