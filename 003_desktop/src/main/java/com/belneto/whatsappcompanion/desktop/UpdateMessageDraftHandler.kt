/*
 * Passes each edited draft text to DesktopChatState.updateMessageDraft through a (String) -> Unit
 * function value.
 */
package com.belneto.whatsappcompanion.desktop

internal class UpdateMessageDraftHandler(
    private val state: DesktopChatState,
) : (String) -> Unit {
    override fun invoke(text: String) {
        state.updateMessageDraft(text)
    }
}
