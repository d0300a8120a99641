package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.FcaChatInput

/**
 * Pairs a chat with a truncated flag; file-private, so only this file sees it.
 */
private data class CollectedChat(
    val chat: FcaChatInput,
    val truncated: Boolean
)
