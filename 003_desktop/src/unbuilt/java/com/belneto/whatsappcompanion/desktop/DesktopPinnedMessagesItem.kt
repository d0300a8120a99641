/*
 * Item content for a lazy list of pinned messages, written as a class that implements the item
 * lambda's function type with explicit composer bookkeeping. invoke records whether scope and
 * index changed and skips the row when the composer allows it. Otherwise it renders the message at
 * index as a clickable two-line summary followed by a divider. The message list, language, user id
 * and callback are held as fields and are not part of the change check.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.ChatMessage

/** Renders one row of the pinned-messages list: a clickable summary followed by a divider. */
class DesktopPinnedMessagesItem(
    private val items: List<ChatMessage>,
    private val uiLanguage: String,
    private val currentUserId: String,
    private val onSelect: (ChatMessage) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Bits 0x6 track scope and 0x30 track index. When a slot is still 0, the composer is
        // asked: 0x4 or 0x20 marks a change, and 0x2 or 0x10 marks no change.
        var dirty = changed
        if (dirty and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (dirty and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The masked value equals 0x92 only when scope and index are both unchanged. In that case
        // the composer may skip the body.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // The index comes from the lazy list and must fall within items. An out-of-range index
            // throws.
            val message = items[index]
            composer.startReplaceGroup(-912561703)
            sourceInformation(
                composer,
                "CN(message)*313@14054L21,309@13816L449,318@14290L19:DesktopPinnedMessages.kt#5c1u3f"
            )
            val summary = desktopPinnedMessageSummary(
                message = message,
                uiLanguage = uiLanguage,
                currentUserId = currentUserId
            )
            Text(
                text = summary,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(message) }
                    .padding(vertical = 12.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            HorizontalDivider()
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing relevant changed, so the previously emitted row is kept as it is.
            composer.skipToGroupEnd()
        }
    }
}
