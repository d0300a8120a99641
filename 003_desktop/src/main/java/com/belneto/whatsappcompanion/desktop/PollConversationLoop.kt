/*
 * Delegates a conversation poll to the chat state, passing whether the window is active.
 */
package com.belneto.whatsappcompanion.desktop

internal suspend fun pollConversationLoop(
    state: DesktopChatState,
    isWindowActive: Boolean,
) = state.pollConversation(isWindowActive)
