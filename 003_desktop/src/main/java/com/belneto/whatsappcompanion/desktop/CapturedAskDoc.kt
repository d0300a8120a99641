/*
 * Immutable record pairing a question with its document id, key, ask sequence and epoch.
 */
package com.belneto.whatsappcompanion.desktop

data class CapturedAskDoc(
    val key: String,
    val question: String,
    val documentId: String,
    val askSeq: Int,
    val epoch: Int,
)
