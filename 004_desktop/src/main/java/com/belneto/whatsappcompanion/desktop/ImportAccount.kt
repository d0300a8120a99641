package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.FcaSizedMessage

/** Sized messages prepared for import from one account. */
data class ImportAccount(
    val accountId: String,
    val displayLabel: String,
    val source: ImportSource,
    val messages: List<FcaSizedMessage>,
)
