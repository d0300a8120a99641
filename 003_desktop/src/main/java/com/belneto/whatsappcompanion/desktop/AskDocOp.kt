package com.belneto.whatsappcompanion.desktop

// A single Ask AI question about a document, with its current send state.
data class AskDocOp(
    val k: String,
    val chatId: String,
    val q: String,
    val documentId: String,
    val askSeq: Int,
    val epoch: Int,
    val echoLocalId: String,
    val u: String? = null,
    val a: String? = null,
    val confirmedQuestion: String? = null,
    val state: AskDocOpState = AskDocOpState.Sending,
)
