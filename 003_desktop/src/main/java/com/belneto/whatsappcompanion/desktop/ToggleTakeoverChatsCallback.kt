/*
 * No-argument callback whose each call runs toggleTakeoverChats on the state.
 */
package com.belneto.whatsappcompanion.desktop

internal class ToggleTakeoverChatsCallback(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() = state.toggleTakeoverChats()
}
