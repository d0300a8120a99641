package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun MediaViewerVideoCanvas(message: ChatMessage, state: DesktopChatState) {
    val config = state.authConfig
    // Keyed on all three inputs, so a new config or message gives a fresh handler instead of one
    // holding old values.
    val onClick = remember(config, state, message) {
        {
            if (config != null) state.scope.launchPlay(config, message, state)
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(enabled = config != null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text("▶", color = Color.White, style = MaterialTheme.typography.displayLarge)
    }
}

// Opens the video in the desktop player; any failure is shown as a CannotPlay notice.
private fun CoroutineScope.launchPlay(
    config: AuthConfig,
    message: ChatMessage,
    state: DesktopChatState,
) {
    launch {
        // A thrown exception and a false result from open both end as false, so either one leads
        // to the same notice.
        val opened = runCatching {
            DesktopVideoPlayer.open(
                config,
                message,
                VideoSaveContext(
                    state.selectedChat?.displayTitle().orEmpty(),
                    state.accountPreferences?.uiLanguage,
                ),
            )
        }.getOrDefault(false)
        // Only the notice changes; copy keeps the other viewer fields as they were.
        if (!opened) state.mediaViewer = state.mediaViewer.copy(notice = MediaViewerNotice.CannotPlay)
    }
}

@Composable
private fun MediaViewerGrid(
    messages: List<ChatMessage>,
    config: AuthConfig,
    onSelect: (ChatMessage) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
    ) {
        MediaViewerGridBody(messages, config, onSelect)
    }
}

@Composable
private fun MediaViewerContent(
    isVideo: Boolean,
    current: ChatMessage,
    state: DesktopChatState,
    density: Float,
) {
    if (isVideo) {
        MediaViewerVideoCanvas(current, state)
    } else {
        MediaViewerImageCanvas(state, density)
    }
}
