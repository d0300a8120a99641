/*
 * One exported message; a message whose fromId is null adds no entry to
 * TelegramExportChat.authors.
 */
package com.belneto.whatsappcompanion

data class TelegramExportMessage(
    val id: Long,
    val unixtimeSeconds: Long,
    val fromId: String?,
    val fromName: String?,
    val text: String?,
    val mediaKind: TelegramExportMediaKind,
    val mediaExportPath: String?,
    val mimeType: String?,
    val fileName: String?,
    val durationSeconds: Int?,
)
