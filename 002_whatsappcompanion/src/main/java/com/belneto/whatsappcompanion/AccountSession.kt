/*
 * Holds one linked messaging account's connection snapshot: identity and avatar, link and relink
 * status, sync and error details, and an optional desired state that defaults to null.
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
    val desiredState: String? = null,
)
