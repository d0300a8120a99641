/*
 * Hands off to the state's pollChatList and suspends until that call returns.
 */
package com.belneto.whatsappcompanion.desktop

suspend fun pollChats(state: DesktopChatState) {
    state.pollChatList()
}
