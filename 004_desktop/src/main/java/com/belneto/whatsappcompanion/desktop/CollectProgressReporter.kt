/*
 * A callback invoked for each collected chat, with its position index out of total.
 */
package com.belneto.whatsappcompanion.desktop

fun interface CollectProgressReporter {
    fun onChatCollected(chatId: String, index: Int, total: Int)
}
