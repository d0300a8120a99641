/*
 * Chat id, nullable external chat id, and a set of message external ids.
 */
package com.belneto.whatsappcompanion

data class FcaLocalChat(
    val chatId: String,
    val externalChatId: String?,
    val messageExternalIds: Set<String>,
)
