package com.belneto.whatsappcompanion

/** Narrow migration status without copied content. */
data class ConversationMigrationStatusResult(
    val status: String,
    val contextStatus: String,
    val sendStatus: String?,
    val inviteStatus: String?,
    val expiresAt: String?,
    val targetFloreChatId: String?,
)
