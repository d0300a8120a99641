/*
 * Binds one message to a media callback, as a no-argument action that passes it on.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage

private class OpenMediaAction(
    private val onOpenMedia: (ChatMessage) -> Unit,
    private val message: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        onOpenMedia(message)
    }
}
