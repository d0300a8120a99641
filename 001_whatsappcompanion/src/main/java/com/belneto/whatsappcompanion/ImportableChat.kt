/*
 * An immutable record of one chat listing: its ids, optional details and two counts.
 */
package com.belneto.whatsappcompanion

data class ImportableChat(
    val externalChatId: String,
    val chatType: String,
    val title: String?,
    val phoneE164: String?,
    val preview: String?,
    val lastMessageAt: String?,
    val unreadCount: Int,
    val stagedCount: Int,
)
