/*
 * Each invocation asks the shared state to loadMoreChats, taking no arguments.
 */
package com.belneto.whatsappcompanion.desktop

internal class LoadMoreChatsCallback(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() = state.loadMoreChats()
}
