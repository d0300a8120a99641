package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.InboxPage
import com.belneto.whatsappcompanion.fetchInboxPages

/**
 * Loads the first inbox page with the default page count; takeover visibility follows the state.
 */
internal fun loadInitialInboxPage(
    config: AuthConfig,
    state: DesktopChatState
): InboxPage = fetchInboxPages(
    config = config,
    includeTakeover = state.showTakeoverChats
)
