package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatSummary

/**
 * Suspending wrapper that takes the channel type and session from the given chat summary.
 */
internal suspend fun openSelfChatAction(
    state: DesktopChatState,
    chat: ChatSummary
) {
    state.openSelfChat(
        channelType = chat.channelType,
        sessionId = chat.sessionId.ifBlank { null }
    )
}
