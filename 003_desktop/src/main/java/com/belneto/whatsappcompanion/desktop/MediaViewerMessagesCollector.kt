package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage

import kotlinx.coroutines.flow.FlowCollector

/**
 * The [FlowCollector] that pushes each emitted message list into the
 * media viewer, as long as the viewer is open.
 */
internal class MediaViewerMessagesCollector(
    private val chatState: DesktopChatState,
) : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(latest: List<ChatMessage>) {
        // Lists emitted while the viewer is closed are dropped, not buffered. Opening the viewer
        // later does not replay them.
        if (!chatState.mediaViewer.open) return
        chatState.applyStateMessagesToViewer(latest)
    }
}
