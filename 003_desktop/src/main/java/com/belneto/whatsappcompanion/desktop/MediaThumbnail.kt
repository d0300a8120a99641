package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One media cell: the message's thumbnail (its type label until one is decoded), with a play mark
 * and the duration on videos and a spinner while [isVideoLoading]. A click opens videos through
 * [onOpenVideo] and any other media through [onOpen].
 */
@Composable
fun MediaThumbnail(
    message: ChatMessage,
    authConfig: AuthConfig,
    onOpen: () -> Unit,
    onOpenVideo: () -> Unit,
    modifier: Modifier = Modifier,
    isVideoLoading: Boolean = false,
) {
    val media = message.media
    val isVideo = isVideoMessage(message)
    // Decoded off the UI thread; null while it loads and when nothing could be decoded. Media
    // without a URL is never fetched.
    val thumbnail by produceState<ImageBitmap?>(null, message.messageId, authConfig) {
        if (media?.url != null) {
            value = withContext(Dispatchers.IO) {
                MediaThumbnailDecoder(media.type, authConfig, message).decode()
            }
        }
    }
    Box(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = if (isVideo) onOpenVideo else onOpen),
        contentAlignment = Alignment.Center,
    ) {
        val image = thumbnail
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = media?.caption,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Text(
                text = media?.mimeShortLabel() ?: media?.type?.ifBlank { null } ?: "media",
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (isVideo) {
            if (isVideoLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            } else {
                Text("\u25b6", color = Color.White, style = MaterialTheme.typography.titleLarge)
            }
            media?.durationLabel()?.let { duration ->
                Text(
                    text = duration,
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
                )
            }
        }
    }
}
