package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage

/**
 * The thumbnail variant of the message's media URL: the same URL with `variant=thumb` added to its
 * query, so it goes through fetchMediaBytes like the media itself. Callers pass messages whose
 * media has a URL.
 */
fun mediaThumbnailUrl(message: ChatMessage): String {
    val url = message.media?.url.orEmpty()
    val separator = if ('?' in url) '&' else '?'
    return "$url${separator}variant=thumb"
}
