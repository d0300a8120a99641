package com.belneto.whatsappcompanion

/** A newly created migration draft. */
data class ConversationMigrationCreateResult(
    val migrationId: String,
    val status: String,
    val contextStatus: String,
)
