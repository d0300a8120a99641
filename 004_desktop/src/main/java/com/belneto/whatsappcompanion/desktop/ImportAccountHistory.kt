package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.FcaChatInput

/** Chat history collected for one account. */
data class ImportAccountHistory(
    val accountId: String,
    val displayLabel: String,
    val source: ImportSource,
    val chats: List<FcaChatInput>,
)
