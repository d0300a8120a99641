package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatSummary

/**
 * The title a chat is shown under: the user's own chat (see [openSelfChat]) reads "My Messages",
 * any other chat its display title.
 */
internal fun selfChatTitle(chat: ChatSummary): String =
    if (chat.isSelfChat) "My Messages" else chat.displayTitle()
