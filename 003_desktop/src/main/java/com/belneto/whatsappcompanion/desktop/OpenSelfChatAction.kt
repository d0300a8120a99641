/*
 * Two entry points open the self chat through the shared state: a function built from a chat
 * summary, and a class bound to a fixed channel plus three UI state holders. The class changes
 * those holders only when openSelfChat returns true.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import com.belneto.whatsappcompanion.ChatSummary

internal suspend fun openSelfChatAction(
    state: DesktopChatState,
    chat: ChatSummary
) {
    // A blank session id, whether empty or only spaces, is sent as null rather than as the raw
    // string.
    state.openSelfChat(
        channelType = chat.channelType,
        sessionId = chat.sessionId.ifBlank { null }
    )
}

internal class OpenSelfChatAction(
    private val state: DesktopChatState,
    private val selfChannel: String,
    private val selectedSessionId: MutableState<String?>,
    private val showingAiChannel: MutableState<Boolean>,
    private val selectedNav: MutableState<NavSection>,
) {
    suspend operator fun invoke() {
        // On a false result the selected session, AI-channel flag and nav section all stay as they
        // were.
        if (state.openSelfChat(selfChannel, selectedSessionId.value)) {
            selectedSessionId.value = null
            showingAiChannel.value = false
            selectedNav.value = NavSection.Chats
        }
    }
}
