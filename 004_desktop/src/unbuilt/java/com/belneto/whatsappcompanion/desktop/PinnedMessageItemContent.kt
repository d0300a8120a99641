/*
 * Draws one row of a lazy list of pinned messages. It takes the message at the given index and
 * summarizes it for the UI language and current user. The summary is shown as full-width clickable
 * text followed by a divider. Clicking hands the message to onSelect.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belneto.whatsappcompanion.ChatMessage

class PinnedMessageItemContent(
    private val items: List<Any>,
    private val uiLanguage: String,
    private val currentUserId: String,
    private val onSelect: (ChatMessage) -> Unit
) : LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is anything other than a
        // ChatMessage.
        val message = items[index] as ChatMessage
        val summary = desktopPinnedMessageSummary(message, uiLanguage, currentUserId)
        Text(
            text = summary,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = { onSelect(message) })
                .padding(vertical = 12.dp),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        HorizontalDivider()
    }
}
