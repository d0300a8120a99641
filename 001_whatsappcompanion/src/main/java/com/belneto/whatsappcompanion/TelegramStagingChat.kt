/*
 * One chat to stage, with its identity, type, optional title and messages.
 */
package com.belneto.whatsappcompanion

data class TelegramStagingChat(
    val externalChatId: String,
    val chatType: String,
    val isBroadcast: Boolean,
    val title: String?,
    val lastMessageAtIso: String?,
    val messages: List<TelegramStagingMessage>,
)
