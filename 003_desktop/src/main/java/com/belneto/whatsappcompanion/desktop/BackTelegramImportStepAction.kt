/*
 * Gives the UI a no-argument callback that calls backTelegramImportStep on the shared state.
 */
package com.belneto.whatsappcompanion.desktop

internal class BackTelegramImportStepAction(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() {
        state.backTelegramImportStep()
    }
}
