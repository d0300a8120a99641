package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belneto.whatsappcompanion.AiChannelBot
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatSummary

@Composable
internal fun LazyItemScope.AiChannelItemContent(
    items: List<Any?>,
    index: Int,
    chats: List<ChatSummary>,
    selectedChat: ChatSummary?,
    authConfig: AuthConfig,
    onOpenBot: (AiChannelBot) -> Unit,
) {
    // Throws ClassCastException if the item at this index is not an AiChannelBot.
    val bot = items[index] as AiChannelBot
    // A bot may have no chat yet; then preview is empty and unread is 0.
    val chat = chats.firstOrNull { it.chatId == bot.chatId }
    val preview = chat?.previewText().orEmpty()
    val unread = chat?.unreadCount ?: 0
    // Also true when both chat and selectedChat are null.
    val selected = chat?.chatId == selectedChat?.chatId
    // Rebuilt only when onOpenBot or bot changes.
    val openBot = remember(onOpenBot, bot) {
        AiChannelBotOpenAction(onOpenBot, bot)
    }
    AiChannelChatRow(
        name = bot.name,
        preview = preview,
        unreadCount = unread,
        selected = selected,
        authConfig = authConfig,
        chat = chat,
        onClick = openBot,
    )
}
