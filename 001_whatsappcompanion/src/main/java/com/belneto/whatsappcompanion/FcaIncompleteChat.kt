package com.belneto.whatsappcompanion

/** A chat whose history is incomplete. */
data class FcaIncompleteChat(val chatId: String, val label: String)
