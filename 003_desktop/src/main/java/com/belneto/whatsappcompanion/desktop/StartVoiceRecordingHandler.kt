/*
 * Exposes startVoiceRecording as a function value and returns its Boolean result to the caller
 * unchanged.
 */
package com.belneto.whatsappcompanion.desktop

internal class StartVoiceRecordingHandler(
    private val state: DesktopChatState,
) : () -> Boolean {
    override fun invoke(): Boolean =
        state.startVoiceRecording()
}
