package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.FcaChatInput

/**
 * Pairs a chat with a truncated flag.
 */
internal data class CollectedChat(
    val chat: FcaChatInput,
    val truncated: Boolean
)
