package com.belneto.whatsappcompanion.desktop

/**
 * Loads the conversation page before [cursor] through the default page
 * source.
 */
internal fun loadOlderConversationPage(state: DesktopChatState, cursor: String): ConversationPage =
    state.defaultConversationPage(cursor)
