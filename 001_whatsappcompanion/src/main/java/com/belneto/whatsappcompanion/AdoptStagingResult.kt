/*
 * Holds four counts: chats and messages adopted, and chats and messages skipped.
 */
package com.belneto.whatsappcompanion

data class AdoptStagingResult(
    val adoptedChats: Int,
    val adoptedMessages: Int,
    val skippedChats: Int,
    val skippedMessages: Int,
)
