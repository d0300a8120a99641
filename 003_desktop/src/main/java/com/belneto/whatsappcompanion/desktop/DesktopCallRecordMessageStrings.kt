package com.belneto.whatsappcompanion.desktop

/**
 * Labels used when rendering call record messages.
 */
data class DesktopCallRecordMessageStrings(
    val voiceCall: String,
    val videoCall: String,
    val outgoingDuration: String,
    val incomingDuration: String,
    val cancelled: String,
    val noAnswer: String,
    val missed: String,
    val declinedOutgoing: String,
    val declinedIncoming: String,
    val failed: String,
)
