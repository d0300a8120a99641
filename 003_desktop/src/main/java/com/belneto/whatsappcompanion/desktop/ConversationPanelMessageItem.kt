/*
 * Renders one chat message row of a lazy list. It takes the entry at the given index as a
 * ChatMessage, decides whether to offer the pin action, wraps the message view in a right-click
 * context menu and may add an origin history divider after the row. All data and callbacks come in
 * through the constructor, so each invoke call reads the same lists and sets.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.shouldInsertOriginDividerAfter

private class ConversationPanelMessageItem(
    private val items: List<Any>,
    private val chat: ChatSummary,
    private val canManageFlorePins: Boolean,
    private val updatingMessagePinIds: Set<String>,
    private val uiLanguage: String,
    private val onToggleMessagePinned: (ChatMessage) -> Unit,
    private val onForwardMessage: (ChatMessage) -> Unit,
    private val onSaveVideoAs: (ChatMessage) -> Unit,
    private val visibleMessages: List<ChatMessage>,
    private val highlightedMessageId: MutableState<String?>,
    private val authConfig: AuthConfig,
    private val retranslatingMessageIds: Set<String>,
    private val onRetranslate: (String) -> Unit,
    private val onRetryFailedSend: (ChatMessage) -> Unit,
    private val onDeleteFailedSend: (ChatMessage) -> Unit,
    private val onOpenMedia: (ChatMessage) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry must be a ChatMessage; any other type at this index throws ClassCastException,
        // so this is invoked only for message entries.
        val message = items[index] as ChatMessage
        // Pinning is offered only when shouldShowDesktopPinAction allows it and no pin update for
        // this message is already under way in updatingMessagePinIds.
        val canPinMessage = shouldShowDesktopPinAction(
            isFloreGroup = floreGroupIdForPins(chat) != null,
            canManageFlorePins = canManageFlorePins,
            message = message,
        ) && message.messageId !in updatingMessagePinIds
        ContextMenuArea(
            items = remember(
                canPinMessage,
                uiLanguage,
                message,
                onToggleMessagePinned,
                onForwardMessage,
                onSaveVideoAs,
            ) {
                MessageContextMenu(
                    showPinAction = canPinMessage,
                    uiLanguage = uiLanguage,
                    message = message,
                    onToggleMessagePinned = onToggleMessagePinned,
                    onForwardMessage = onForwardMessage,
                    onSaveVideoAs = onSaveVideoAs,
                )
            },
        ) {
            MessageListItem(
                message,
                highlightedMessageId,
                authConfig,
                uiLanguage,
                chat,
                retranslatingMessageIds,
                onRetranslate,
                onRetryFailedSend,
                onDeleteFailedSend,
                onOpenMedia,
            )()
        }
        // The same index that selected the entry in items is used here against visibleMessages.
        if (shouldInsertOriginDividerAfter(visibleMessages, index)) {
            OriginHistoryDivider(message.originNumber)
        }
    }
}
