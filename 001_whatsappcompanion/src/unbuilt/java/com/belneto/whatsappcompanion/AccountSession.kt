/*
 * Describes one account session for a channel type. Only sessionId, channelType and isActive are
 * required, while the display, status, link, sync and error fields may be null.
 */
package com.belneto.whatsappcompanion

data class AccountSession(
    val sessionId: String,
    val channelType: String,
    val displayName: String?,
    val avatarUrl: String?,
    val sessionStatus: String?,
    val relinkRequiredKind: String?,
    val isActive: Boolean,
    val phoneJid: String?,
    val linkedAt: String?,
    val lastSyncedAt: String?,
    val disconnectReason: String?,
    val lastError: String?,
)
