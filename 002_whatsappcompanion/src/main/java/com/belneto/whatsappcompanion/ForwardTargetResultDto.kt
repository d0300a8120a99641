/*
 * Holds the per-chat outcome of a forward, with separate send ids and errors for the message and
 * its note.
 */
package com.belneto.whatsappcompanion

data class ForwardTargetResultDto(
    val chatId: String,
    val ok: Boolean,
    val error: String?,
    val sendId: String?,
    val noteSendId: String?,
    val sendIds: List<String>,
    val deliveredType: String?,
    val conversionReason: String?,
    val noteError: String?,
    val ai: ForwardAiStatus?,
)
