/*
 * Binds one message to onSelect so the result can be called with no arguments.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage

internal class MessageSelectAction2(private val onSelect: (ChatMessage) -> Unit, private val message: ChatMessage) :
    Function0<Unit> {
    override fun invoke() {
        onSelect(message)
    }
}
