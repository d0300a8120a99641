package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatSummary

/**
 * Renders one chat row inside a context menu. Selecting, hiding, blocking and categorizing all act
 * on this row's chat.
 */
internal class ChatListItemContent(
    private val items: List<ChatSummary>,
    private val selectedChat: ChatSummary?,
    private val onHideChat: (String) -> Unit,
    private val blockContactFlow: BlockContactFlow,
    private val blockTargetChatId: MutableState<String?>,
    private val authConfig: AuthConfig?,
    private val onSelect: (ChatSummary) -> Unit,
    private val onCategorize: (ChatSummary) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be within items, or get throws.
        val chat = items.get(index)
        // Rows match by chatId. A null selectedChat leaves every row unselected.
        val isSelected = chat.chatId == selectedChat?.chatId
        // Rebuilt only when onHideChat or chat changes. The block item is added only for chat
        // types that canBlockFromRow allows, the category item only for chats that can be
        // categorized.
        val menuItems: () -> List<ContextMenuItem> = remember(onHideChat, chat) {
            { buildList {
                add(ContextMenuItem("隐藏聊天", { onHideChat(chat.chatId) }))
                if (chat.canCategorize) add(ContextMenuItem("分类", { onCategorize(chat) }))
                if (canBlockFromRow(chat.chatType)) {
                    add(ContextMenuItem("屏蔽联系人", {
                        // The target id is written before request(), so it is already set when the
                        // block stage starts.
                        blockTargetChatId.value = chat.chatId
                        blockContactFlow.request()
                    }))
                }
            } }
        }
        ContextMenuArea(items = menuItems, content = {
            val onClick: () -> Unit = remember(onSelect, chat) { { onSelect(chat) } }
            ChatListItem(chat, authConfig, isSelected, onClick)
        })
    }
}
