/*
 * Draws one row of a lazy media grid: the messages at items[index] become equal square
 * MediaThumbnail cells, and short rows get blank squares. openingVideoId marks the thumbnail being
 * opened and, with mediaOpenError, is handed to openVideo.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import kotlinx.coroutines.CoroutineScope

class MediaRowItem(
    private val items: List<List<ChatMessage>>,
    private val authConfig: AuthConfig,
    private val onOpenMedia: (ChatMessage) -> Unit,
    private val mediaOpenError: MutableState<String?>,
    private val openingVideoId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val chat: ChatSummary,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val mediaRow = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            mediaRow.forEach { message ->
                val isOpening = openingVideoId.value == message.messageId
                // Weight splits the row width evenly between cells; aspectRatio(1f) sets each
                // height equal to its width.
                val modifier = Modifier.weight(1f).aspectRatio(1f)
                // The remember keys keep the same callback lambdas across recompositions until a
                // captured value changes.
                MediaThumbnail(
                    message,
                    authConfig,
                    remember(onOpenMedia, message) { { onOpenMedia(message) } },
                    remember(mediaOpenError, openingVideoId, message, scope, authConfig, chat) {
                        { openVideo(message, scope, mediaOpenError, openingVideoId, authConfig, chat) }
                    },
                    modifier,
                    isOpening,
                )
            }
            // Pads the row with empty cells so every row has three columns
            repeat(3 - mediaRow.size) {
                // These use the same weight and ratio as the thumbnails, so in a two-item row the
                // thumbnails stay one third wide rather than half.
                Spacer(Modifier.weight(1f).aspectRatio(1f))
            }
        }
    }
}
