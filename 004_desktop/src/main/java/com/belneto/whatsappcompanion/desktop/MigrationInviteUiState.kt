/*
 * Holds the migration-invite screen's state as one immutable value; every field except
 * clientRequestId has a default, so callers must supply it.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.MigrationInvitePreview

data class MigrationInviteUiState(
    val input: String = "",
    val token: String? = null,
    val preview: MigrationInvitePreview? = null,
    val clientRequestId: String,
    val busyAction: String? = null,
    val errorMessage: String? = null,
    val claimedChatId: String? = null,
    val claimedPeerName: String? = null,
)
