package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState

internal class OpenSelfChatAction(
    private val state: DesktopChatState,
    private val selfChannel: String,
    private val selectedSessionId: MutableState<String?>,
    private val showingAiChannel: MutableState<Boolean>,
    private val selectedNav: MutableState<NavSection>,
) {
    suspend operator fun invoke() {
        // The current session id is read here, before the reset below clears it to null.
        if (state.openSelfChat(selfChannel, selectedSessionId.value)) {
            selectedSessionId.value = null
            showingAiChannel.value = false
            selectedNav.value = NavSection.Chats
        }
    }
}
