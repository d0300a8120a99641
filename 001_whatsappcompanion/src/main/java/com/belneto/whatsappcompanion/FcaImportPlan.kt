package com.belneto.whatsappcompanion

/**
 * What an archive import would do, per chat.
 */
data class FcaImportPlan(
    val archiveId: String,
    val sourceAccountId: String,
    val sourceLabel: String,
    val sourceProvenanceRecorded: Boolean,
    val volumeIndex: Int,
    val volumeTotal: Int,
    val includes: FcaIncludes,
    val scope: FcaScope,
    val partialScope: Boolean,
    val chats: List<FcaChatImportDecision>,
)
