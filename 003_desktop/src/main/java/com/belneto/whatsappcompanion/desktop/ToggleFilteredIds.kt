package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatCollection

internal fun DesktopChatState.`ToggleFilteredIds`(config: AuthConfig, activeFilterId: String): ChatCollection {
    // With no fetcher set, or on a null result, fetchAllChats is used instead.
    return categoryChatsFetcher?.invoke(config, activeFilterId)
        ?: fetchFilteredChats(config, activeFilterId)
}
