/*
 * Renders one message row inside a full-width rounded box whose background marks the highlighted
 * message. The box reads highlightedMessageId as MutableState during composition, so setting a new
 * id recomposes the affected items and moves the tint without rebuilding the list. All other
 * values come from the constructor and go straight to MessageRow, with the chat supplying the
 * group title and channel type.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary

internal class MessageListItem(
    private val message: ChatMessage,
    private val highlightedMessageId: MutableState<String?>,
    private val authConfig: AuthConfig,
    private val uiLanguage: String,
    private val chat: ChatSummary,
    private val retranslatingMessageIds: Set<String>,
    private val onRetranslate: (String) -> Unit,
    private val onRetryFailedSend: (ChatMessage) -> Unit,
    private val onDeleteFailedSend: (ChatMessage) -> Unit,
    private val onOpenMedia: (ChatMessage) -> Unit
) {
    @Composable
    operator fun invoke() {
        Box(
            Modifier
                .fillMaxWidth()
                .background(
                    // The currently highlighted message gets a faint primary tint
                    if (message.messageId == highlightedMessageId.value) {
                        // Only the alpha changes here, so the tint follows whatever primary color
                        // the active scheme defines.
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
                    } else {
                        Color.Transparent
                    },
                    RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 4.dp, vertical = 2.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The retranslating flag is derived per message from set membership, so a message
            // shows as in progress only while its id is in retranslatingMessageIds; with the set
            // {"a"}, message a is marked and message b is not.
            MessageRow(
                message = message,
                authConfig = authConfig,
                uiLanguage = uiLanguage,
                groupTitle = chat.displayTitle(),
                retranslating = message.messageId in retranslatingMessageIds,
                onRetranslate = onRetranslate,
                onRetryFailedSend = onRetryFailedSend,
                onDeleteFailedSend = onDeleteFailedSend,
                onOpenMedia = onOpenMedia,
                channelType = chat.channelType
            )
        }
    }
}
