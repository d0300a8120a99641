package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatCollection

// Uses the state's fetcher when one is set and returns a result, otherwise the shared HTTP fetch.
internal fun DesktopChatState.selectedCategoryChats(config: AuthConfig, normalizedId: String): ChatCollection {
    // A set fetcher that returns null means a second, HTTP fetch for the same id.
    return categoryChatsFetcher?.invoke(config, normalizedId)
        ?: fetchSelectedCategory(config, normalizedId)
}
