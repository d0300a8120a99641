package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatCollection

internal fun DesktopChatState.filteredCategoryChats(config: AuthConfig, activeFilterId: String): ChatCollection {
    // With no fetcher set, or on a null result, fetchFilteredChats is used instead.
    return categoryChatsFetcher?.invoke(config, activeFilterId)
        ?: fetchFilteredChats(config, activeFilterId)
}
