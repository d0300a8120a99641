/*
 * Fetches the chats for one category by making the same fetchAllChats call as fetchFilteredChats.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatCollection
import com.belneto.whatsappcompanion.fetchAllChats

/**
 * The id is forwarded as categoryId without any change here.
 */
internal fun fetchSelectedCategory(
    config: AuthConfig,
    normalizedId: String
): ChatCollection = fetchAllChats(
    config = config,
    categoryId = normalizedId
)
