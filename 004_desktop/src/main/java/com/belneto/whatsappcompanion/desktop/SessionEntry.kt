/*
 * Immutable value pairing a session id with its label, channel type and unread count.
 */
package com.belneto.whatsappcompanion.desktop

data class SessionEntry(
    val sessionId: String,
    val label: String,
    val channelType: String,
    val unread: Int,
)
