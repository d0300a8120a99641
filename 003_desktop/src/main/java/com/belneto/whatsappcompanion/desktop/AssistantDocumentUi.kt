/*
 * UI state for a document in one chat's ask; defaults to an untruncated image, indexing, with null
 * document id.
 */
package com.belneto.whatsappcompanion.desktop

data class AssistantDocumentUi(
    val chatId: String,
    val askSeq: Int,
    val sendId: String,
    val documentId: String? = null,
    val kind: String = "image",
    val truncated: Boolean = false,
    val indexing: Boolean = true,
)
