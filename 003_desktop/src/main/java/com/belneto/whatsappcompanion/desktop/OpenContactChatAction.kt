/*
 * Asks DesktopChatState to open a contact's chat by its chatId and displayName. Only when that
 * call returns true does it reset the shared Compose view state: it clears the selected session,
 * turns off the AI channel and shows the Chats section.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState

internal class OpenContactChatAction(
    private val state: DesktopChatState,
    private val contact: DesktopContact,
    private val selectedSessionId: MutableState<String?>,
    private val showingAiChannel: MutableState<Boolean>,
    private val selectedNav: MutableState<NavSection>,
) {
    /**
     * Because invoke is suspend, callers must run it from a coroutine.
     */
    suspend operator fun invoke() {
        // On false, the selection, AI channel flag and current section all stay as they were.
        if (state.openContactChat(contact.chatId, contact.displayName)) {
            selectedSessionId.value = null
            showingAiChannel.value = false
            selectedNav.value = NavSection.Chats
        }
    }
}
