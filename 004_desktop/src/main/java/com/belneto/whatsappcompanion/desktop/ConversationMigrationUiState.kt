/*
 * Holds the screen state for migrating one chat: the source chat, the draft messages, the ids, the
 * status strings, the optional context and any error text.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.MigrationContextResult

/**
 * A new instance starts as "draft", with context "not_started", scope "recent_90d" and every
 * nullable field null.
 */
data class ConversationMigrationUiState(
    val sourceChatId: String,
    val sourceTitle: String,
    val inviteMessage: String,
    val firstFloreMessage: String,
    val contextScope: String = "recent_90d",
    val clientRequestId: String,
    val migrationId: String? = null,
    val status: String = "draft",
    val contextStatus: String = "not_started",
    val sendStatus: String? = null,
    val inviteStatus: String? = null,
    val expiresAt: String? = null,
    val context: MigrationContextResult? = null,
    val busyAction: String? = null,
    val errorMessage: String? = null,
)
