/*
 * Saves a chat's category ids through updateChatCategories and returns the set that call gives
 * back.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.updateChatCategories

/**
 * Only chatId is read from the summary, and the result is updateChatCategories' return value, not
 * updatedIds itself.
 */
internal fun saveChatCategories(
    config: AuthConfig,
    chat: ChatSummary,
    updatedIds: Set<String>
): Set<String> = updateChatCategories(
    config = config,
    chatId = chat.chatId,
    ids = updatedIds
)
