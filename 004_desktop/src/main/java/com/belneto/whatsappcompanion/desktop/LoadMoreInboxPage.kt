package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.InboxPage
import com.belneto.whatsappcompanion.fetchInboxPages

/**
 * Like the first page, but fetches [wanted] pages; takeover visibility comes from the current
 * state.
 */
internal fun loadMoreInboxPage(
    config: AuthConfig,
    wanted: Int,
    state: DesktopChatState
): InboxPage = fetchInboxPages(
    config = config,
    pages = wanted,
    includeTakeover = state.showTakeoverChats
)
