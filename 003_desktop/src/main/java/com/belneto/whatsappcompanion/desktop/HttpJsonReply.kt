package com.belneto.whatsappcompanion.desktop

/** Status code and body of an HTTP JSON reply. */
data class HttpJsonReply(
    val status: Int,
    val body: String,
)
