/*
 * Renders one row of the media grid inside a lazy list, drawing the messages at the given index as
 * equal-width square thumbnails padded with spacers to three slots. Each thumbnail gets two click
 * callbacks: one built by mediaOpenAction to fill the shared viewer state, and one built by
 * openingVideoAction for videos. Both work over the MutableState holders and coroutine scope
 * passed in by the caller. Because openingVideoId is read on each recomposition, the cell whose
 * video is being opened is marked as loading.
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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage

import kotlinx.coroutines.CoroutineScope

/** One row of up to three square media cells; empty slots are filled with spacers. */
internal class MediaRowItem(
    private val items: List<List<ChatMessage>>,
    private val authConfig: AuthConfig?,
    private val mediaOpenError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val viewerDescription: MutableState<String?>,
    private val viewerImage: MutableState<ImageBitmap?>,
    private val openingVideoId: MutableState<String?>,
) {
    /**
     * Declared as an invoke operator on LazyItemScope so it can be used as item content; index
     * must be a valid position in items or the list lookup throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
                        val mediaRow = items[index]
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            mediaRow.forEach { message ->
                                val isOpening = openingVideoId.value == message.messageId
                                MediaThumbnail(
                                    message = message,
                                    authConfig = authConfig,
                                    onOpen =
                                        remember(
                                            mediaOpenError,
                                            scope,
                                            message,
                                            authConfig,
                                            viewerDescription,
                                            viewerImage,
                                        ) {
                                            mediaOpenAction(
                                                scope = scope,
                                                mediaOpenError = mediaOpenError,
                                                message = message,
                                                authConfig = authConfig,
                                                viewerDescription = viewerDescription,
                                                viewerImage = viewerImage,
                                            )
                                        },
                                    onOpenVideo =
                                        remember(
                                            mediaOpenError,
                                            openingVideoId,
                                            message,
                                            scope,
                                            authConfig,
                                        ) {
                                            openingVideoAction(
                                                message = message,
                                                scope = scope,
                                                mediaOpenError = mediaOpenError,
                                                openingVideoId = openingVideoId,
                                                authConfig = authConfig,
                                            )
                                        },
                                    modifier =
                                        Modifier.weight(1f)
                                            .aspectRatio(1f),
                                    isVideoLoading = isOpening,
                                )
                            }
                            // Pads short rows to three slots so each cell keeps a third of the
                            // width: 2 messages get 1 spacer and 1 message gets 2. A negative
                            // count runs no iterations.
                            repeat(3 - mediaRow.size) {
                                Spacer(Modifier.weight(1f).aspectRatio(1f))
                            }
                        }
    }
}
