package com.belneto.whatsappcompanion.desktop

// A single Ask AI question about a document, with its current send state.
data class AskDocOp(
    val key: String,
    val chatId: String,
    val question: String,
    val documentId: String,
    val askSeq: Int,
    val epoch: Int,
    val echoLocalId: String,
    val userMessageId: String? = null,
    val answerMessageId: String? = null,
    val confirmedQuestion: String? = null,
    val state: AskDocOpState = AskDocOpState.Sending,
)
