/*
 * Turns a message and a selection callback into a no-argument click handler that passes that
 * message on.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage

private class PinnedMessageClickAction(
    private val onSelect: (ChatMessage) -> Unit,
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() = onSelect(message)
}
