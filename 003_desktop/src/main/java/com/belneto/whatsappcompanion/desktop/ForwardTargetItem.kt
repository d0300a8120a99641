/*
 * Draws one row of a lazy list of forward targets: a checkbox, the title, the channel type and,
 * optionally, a send result line. The row reads selection and submit state from the shared
 * DesktopForwardSession and reports each toggle through onToggleTarget without changing the
 * session itself. The row click and the checkbox use the same enabled condition, so both lock
 * together.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class ForwardTargetItem(
    private val items: List<ForwardTargetOption>,
    private val session: DesktopForwardSession,
    private val onToggleTarget: (ForwardTargetOption) -> Unit,
    private val showPerTargetLines: Boolean,
    private val uiLanguage: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list access throws.
        val target = items[index]
        // Selection is matched by chatId, so a different option object for the same chat still
        // shows as checked.
        val selected = session.selectedTargets.any { it.chatId == target.chatId }
        val writable = isWritableForwardTarget(target)
        // An already selected target stays selectable, so it can be unchecked even when
        // canAddForwardTarget would reject adding it.
        val canSelect = selected || canAddForwardTarget(session.selectedTargets, target)
        val enabled = writable && canSelect && !session.submitted && !session.submitting
        // Keyed on the callback and the target, so the same click lambda is reused across
        // recompositions until either one changes.
        val onClick = remember(onToggleTarget, target) {
            { onToggleTarget(target) }
        }
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, onClick = onClick)
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Toggling is ignored while the target cannot be selected or the session is being sent
            val onCheckedChange = remember(writable, canSelect, session, onToggleTarget, target) {
                { _: Boolean ->
                    if (writable && canSelect && !session.submitted && !session.submitting) {
                        onToggleTarget(target)
                    }
                }
            }
            Checkbox(
                checked = selected,
                onCheckedChange = onCheckedChange,
                enabled = writable && canSelect && !session.submitted && !session.submitting
            )
            // The weight gives the text column the row width left after the checkbox, so long
            // titles get an ellipsis instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = target.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = target.channelType,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
                // Send results are drawn per row only when requested, and only for the targets
                // that were sent to.
                if (showPerTargetLines && selected) {
                    ForwardTargetResultLine(
                        result = forwardResultFor(session, target.chatId),
                        uiLanguage = uiLanguage
                    )
                }
            }
        }
        // A divider follows every row, including the last.
        HorizontalDivider()
    }
}
