/*
 * One suggested reply: its text, position, optional translation and rationale.
 */
package com.belneto.whatsappcompanion

data class ReplyCandidate(
    val replyId: String,
    val index: Int,
    val text: String,
    val translation: String?,
    val rationale: String?,
)
