package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatFlagsResult
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.updateChatFlags
import com.belneto.whatsappcompanion.updateChatTone

/**
 * Passes only shareReadTypingAllowed; other updateChatFlags parameters keep their defaults.
 */
internal suspend fun updateChatShareReadTypingFlags(
    config: AuthConfig,
    chat: ChatSummary,
    enabled: Boolean,
): ChatFlagsResult = updateChatFlags(
    config = config,
    chatId = chat.chatId,
    shareReadTypingAllowed = enabled,
)

/**
 * Returns nothing, unlike the flag helpers, so callers never see the tone update's result.
 */
internal suspend fun applyChatTone(
    config: AuthConfig,
    chat: ChatSummary,
    tone: String,
) {
    updateChatTone(
        config = config,
        chatId = chat.chatId,
        tone = tone,
    )
}

/**
 * Sets only contactGender through the same flags call.
 */
internal suspend fun updateContactGenderFlags(
    config: AuthConfig,
    chat: ChatSummary,
    gender: String,
): ChatFlagsResult = updateChatFlags(
    config = config,
    chatId = chat.chatId,
    contactGender = gender,
)
