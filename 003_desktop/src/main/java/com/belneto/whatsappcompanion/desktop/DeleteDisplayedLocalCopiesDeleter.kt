package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage

/**
 * Function value that hands each displayed message to
 * `deleteMediaLocalCopies`, used when deleting the displayed local copies.
 */
internal object DeleteDisplayedLocalCopiesDeleter : (ChatMessage) -> Unit {
    /**
     * A single stateless instance, so every caller can share the same function value.
     */
    override fun invoke(message: ChatMessage) {
        deleteMediaLocalCopies(message)
    }
}
