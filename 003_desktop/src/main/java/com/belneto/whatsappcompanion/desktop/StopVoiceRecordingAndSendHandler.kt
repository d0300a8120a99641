/*
 * Turns a no-argument callback into a call to DesktopChatState.stopVoiceRecordingAndSend.
 */
package com.belneto.whatsappcompanion.desktop

internal class StopVoiceRecordingAndSendHandler(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() {
        state.stopVoiceRecordingAndSend()
    }
}
