package com.belneto.whatsappcompanion.desktop

/**
 * Equality compares all five fields, so a different epoch means a different value.
 */
data class CapturedAskDoc(
    val k: String,
    val q: String,
    val documentId: String,
    val askSeq: Int,
    val epoch: Int,
)
