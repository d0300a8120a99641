/*
 * Draws one chat-list row for a lazy list. It looks up the chat at the given index and marks it
 * selected when its chat id equals the selected chat's. It wraps the row in a desktop context menu
 * that always offers hiding the chat, and offers blocking the contact only when rowMenuOffersBlock
 * accepts the chat and channel type. Clicks and menu entries go through action objects that carry
 * the chat and the callbacks they invoke.
 */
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
 * Being a composable function over an index, an instance can be handed straight to a lazy list as
 * its item content; index must lie within items.
 */
internal class ChatListItemsContent(
    private val items: List<ChatSummary>,
    private val selectedChat: ChatSummary?,
    private val onHideChat: (String) -> Unit,
    private val blockContactFlow: BlockContactFlow,
    private val blockTargetChatId: MutableState<String?>,
    private val authConfig: AuthConfig?,
    private val onSelect: (ChatSummary) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        val chat = items[index]
        val selected = chat.chatId == selectedChat?.chatId
        // The menu entries are rebuilt each time the context menu asks for them
        val menuEntries = remember(chat, onHideChat) {
            {
                buildList {
                    add(ContextMenuItem("隐藏聊天", ChatListHideAction(onHideChat, chat)))
                    if (rowMenuOffersBlock(chatType = chat.chatType, channelType = chat.channelType)) {
                        add(
                            ContextMenuItem(
                                "屏蔽联系人",
                                ChatListBlockAction(chat, blockContactFlow, blockTargetChatId),
                            )
                        )
                    }
                }
            }
        }
        ContextMenuArea(items = menuEntries) {
            // Keyed on onSelect and chat, so the click handler keeps the same instance across
            // recompositions until either of them changes.
            val openChat = remember(onSelect, chat) { ChatListSelectAction(onSelect, chat) }
            ChatListItem(
                chat = chat,
                authConfig = authConfig,
                selected = selected,
                onClick = openChat,
            )
        }
    }
}
