/*
 * Wraps chat state as a message callback that opens the media viewer.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage

private class MediaViewerOpener(private val state: DesktopChatState) : (ChatMessage) -> Unit {
    override fun invoke(message: ChatMessage) = state.openMediaViewer(message)
}
