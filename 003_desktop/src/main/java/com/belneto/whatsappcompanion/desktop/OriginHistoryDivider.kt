/*
 * Draws a full-width divider that marks where read-only history from an old number ends. The
 * caption names the number when one is known.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Drawn after the last read-only message of an old number's history (see
 * shouldInsertOriginDividerAfter), naming that number when it is known.
 */
@Composable
internal fun OriginHistoryDivider(originNumber: String?) {
    // Two equally weighted dividers share the leftover width, which keeps the caption centred
    // between them.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HorizontalDivider(modifier = Modifier.weight(1f))
        // A blank number counts as unknown, so the caption falls back to the general wording.
        Text(
            text = originNumber?.takeIf { it.isNotBlank() }?.let { "Read-only history from old number $it" }
                ?: "Read-only history from an old number",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        HorizontalDivider(modifier = Modifier.weight(1f))
    }
}
