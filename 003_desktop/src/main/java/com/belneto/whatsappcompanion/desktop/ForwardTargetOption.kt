/*
 * Describes one candidate forward target by chat id, title, type strings and boolean flags.
 */
package com.belneto.whatsappcompanion.desktop

data class ForwardTargetOption(
    val chatId: String,
    val title: String,
    val channelType: String,
    val chatType: String,
    val readOnly: Boolean,
    val canSend: Boolean,
    val isAssistant: Boolean,
    val isSelfChat: Boolean,
    val isBot: Boolean,
)
