package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatSummary

internal fun DesktopChatState.savedChatCategoryIds(
    config: AuthConfig,
    chat: ChatSummary,
    updatedIds: Set<String>,
): Set<String> {
    // The updater's set is returned as is; a null result reruns with saveChatCategories.
    return chatCategoriesUpdater?.invoke(config, chat.chatId, updatedIds)
        ?: saveChatCategories(config, chat, updatedIds)
}
