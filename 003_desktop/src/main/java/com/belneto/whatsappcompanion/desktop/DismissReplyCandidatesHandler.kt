/*
 * Turns a no-argument callback into a call to DesktopChatState.dismissReplyCandidates.
 */
package com.belneto.whatsappcompanion.desktop

internal class DismissReplyCandidatesHandler(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() {
        state.dismissReplyCandidates()
    }
}
