/*
 * Pairs a chat identifier with a peer display name, both required and non-null.
 */
package com.belneto.whatsappcompanion

data class MigrationClaimResult(
    val floreChatId: String,
    val peerDisplayName: String,
)
