/*
 * Renders one conversation row from items at the given index. The row is wrapped in a context menu
 * whose pin action is enabled only for eligible messages that are not already updating. Its
 * background is tinted when its id matches the highlighted id, and an origin divider follows it
 * when the visible-message check asks for one. All data and callbacks are fixed constructor fields
 * that invoke reads on each composition. highlightedMessageId is the one MutableState among them,
 * so changing it recomposes the rows that read it.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.shouldInsertOriginDividerAfter

/**
 * Draws one lazy-list row: the message, its context menu (pin, forward), an optional highlight
 * and, when needed, an origin divider after it.
 */
internal class ConversationPanelItemContent(
    private val items: List<ChatMessage>,
    private val chat: ChatSummary,
    private val canManageFlorePins: Boolean,
    private val updatingMessagePinIds: Set<String>,
    private val uiLanguage: String,
    private val onToggleMessagePinned: (ChatMessage) -> Unit,
    private val visibleMessages: List<ChatMessage>,
    private val highlightedMessageId: MutableState<String?>,
    private val authConfig: AuthConfig,
    private val retranslatingMessageIds: Set<String>,
    private val onRetranslate: (String) -> Unit,
    private val onForwardMessage: (ChatMessage) -> Unit = {},
    private val onRetryFailedSend: (ChatMessage) -> Unit = {},
    private val onDeleteFailedSend: (ChatMessage) -> Unit = {},
    private val onSaveVideoAs: (ChatMessage) -> Unit = {},
    private val onOpenMedia: (ChatMessage) -> Unit = {},
) {
    // Called per row by the lazy list, and index must lie within items or items[index] throws.
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // The pin action needs three things: the chat must resolve to a pin group id, the user
        // must be allowed to manage pins, and the message itself must qualify. A message whose id
        // is in updatingMessagePinIds loses the action until it leaves that set.
        val canToggleMessagePin = shouldShowDesktopPinAction(
            isFloreGroup = floreGroupIdForPins(chat) != null,
            canManageFlorePins = canManageFlorePins,
            message = item,
        ) && item.messageId !in updatingMessagePinIds
        ContextMenuArea(
            items = MessageContextMenu(
                canToggleMessagePin,
                uiLanguage,
                item,
                onToggleMessagePinned,
                onForwardMessage,
                onSaveVideoAs,
            ),
        ) {
            // Reading .value here subscribes this row to the highlight state. A match gives a
            // primary tint at 0.14 alpha, and anything else stays transparent.
            val highlighted = item.messageId == highlightedMessageId.value
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = if (highlighted) MaterialTheme.colorScheme.primary.copy(alpha = 0.14f) else Color.Transparent,
                        shape = RoundedCornerShape(10.dp),
                    )
                    .padding(horizontal = 4.dp, vertical = 2.dp),
            ) {
                MessageRow(
                    message = item,
                    authConfig = authConfig,
                    uiLanguage = uiLanguage,
                    retranslating = item.messageId in retranslatingMessageIds,
                    onRetranslate = onRetranslate,
                    onRetryFailedSend = onRetryFailedSend,
                    onDeleteFailedSend = onDeleteFailedSend,
                    onOpenMedia = onOpenMedia,
                )
            }
        }
        // The same index is checked against visibleMessages, so that list must share positions
        // with items for the divider to land after the right row.
        if (shouldInsertOriginDividerAfter(visibleMessages, index)) {
            OriginHistoryDivider(item.originNumber)
        }
    }
}
