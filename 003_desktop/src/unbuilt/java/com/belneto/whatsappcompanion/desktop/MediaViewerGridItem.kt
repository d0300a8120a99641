/*
 * Renders one cell of a lazy media grid, picked by index from items. With a config it shows a 120
 * dp MediaThumbnail; without one it shows a clickable placeholder labelled with the media type.
 * Both click and long-click call onSelect with that cell's message.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage

/**
 * Implements the composable grid-item function type, so an instance can be passed directly as item
 * content.
 */
private class MediaViewerGridItem(
    private val items: List<ChatMessage>,
    private val config: AuthConfig?,
    private val onSelect: (ChatMessage) -> Unit,
) : @Composable (androidx.compose.foundation.lazy.grid.LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemScope, index: Int) {
        // The index must be within the bounds of items, or this throws.
        val item = items[index]
        val appConfig = config
        if (appConfig != null) {
            // Keyed on onSelect and item, so the same lambda is reused across recompositions until
            // either one changes.
            val onClick = remember(onSelect, item) { { onSelect(item) } }
            val onLongClick = remember(onSelect, item) { { onSelect(item) } }
            MediaThumbnail(
                message = item,
                config = appConfig,
                onClick = onClick,
                onLongClick = onLongClick,
                modifier = Modifier.height(120.dp),
            )
        } else {
            // Without a config the media cannot be loaded, so only a clickable placeholder is shown.
            val onClick = remember(onSelect, item) { { onSelect(item) } }
            Box(
                modifier = Modifier
                    .height(120.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                // Falls back to "media" when the message has no media.
                Text(item.media?.type ?: "media")
            }
        }
    }
}
