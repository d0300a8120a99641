/*
 * Carries one chat's ids, source, optional title and messages, matching AddNew's fields.
 */
package com.belneto.whatsappcompanion

data class FcaChatInput(
    val chatId: String,
    val externalChatId: String,
    val source: FcaSource,
    val title: String? = null,
    val messages: List<FcaMessage>,
)
