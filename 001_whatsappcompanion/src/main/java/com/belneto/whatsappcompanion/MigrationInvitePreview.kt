/*
 * Carries an inviter name and a status, with an optional expiry string.
 */
package com.belneto.whatsappcompanion

data class MigrationInvitePreview(
    val inviterDisplayName: String,
    val expiresAt: String?,
    val status: String,
)
