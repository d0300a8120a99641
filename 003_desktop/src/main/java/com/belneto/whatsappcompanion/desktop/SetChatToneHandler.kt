/*
 * Turns each chosen tone string into a call to DesktopChatState.setChatTone.
 */
package com.belneto.whatsappcompanion.desktop

internal class SetChatToneHandler(
    private val state: DesktopChatState,
) : (String) -> Unit {
    override fun invoke(tone: String) {
        state.setChatTone(tone)
    }
}
