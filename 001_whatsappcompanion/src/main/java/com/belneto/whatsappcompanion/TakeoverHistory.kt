package com.belneto.whatsappcompanion

fun usesMergedHistory(channelType: String?, chatType: String?): Boolean {
    // A null channel type never matches, so this returns false.
    if (!channelType.equals("whatsapp", ignoreCase = true)) return false
    return chatType.equals("chat", ignoreCase = true) ||
        chatType.equals("dm", ignoreCase = true)
}

// A divider goes after a read-only message when the next message is missing or comes from another origin session.
fun shouldInsertOriginDividerAfter(messagesOldestFirst: List<ChatMessage>, index: Int): Boolean {
    // An index outside the list gives false rather than throwing.
    val current = messagesOldestFirst.getOrNull(index) ?: return false
    if (!current.readOnly) return false
    val next = messagesOldestFirst.getOrNull(index + 1)
    return next == null || next.originSessionId != current.originSessionId
}
