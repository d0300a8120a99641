/*
 * Turns a no-argument callback into a call to DesktopChatState.generateReplies.
 */
package com.belneto.whatsappcompanion.desktop

internal class GenerateRepliesHandler(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() {
        state.generateReplies()
    }
}
