/*
 * Fetches the inbox again, covering as many pages as chatState records as already loaded.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.InboxPage
import com.belneto.whatsappcompanion.fetchInboxPages

internal fun fetchRefreshedInboxPage(
    config: AuthConfig,
    chatState: DesktopChatState,
): InboxPage = fetchInboxPages(config, chatState.chatsPagesLoaded)
