/*
 * Fetches the chats for the active filter with one call to fetchAllChats.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatCollection
import com.belneto.whatsappcompanion.fetchAllChats

/**
 * The filter id is passed unchanged as categoryId.
 */
internal fun fetchFilteredChats(
    config: AuthConfig,
    activeFilterId: String
): ChatCollection = fetchAllChats(
    config = config,
    categoryId = activeFilterId
)
