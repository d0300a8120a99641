package com.belneto.whatsappcompanion

/** The migration after its invite was queued for sending. */
data class ConversationMigrationDispatchResult(
    val status: String,
    val sendStatus: String,
    val expiresAt: String?,
)
