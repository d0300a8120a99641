/*
 * Gives the UI a no-argument callback that calls backFcaImportStep on the shared state.
 */
package com.belneto.whatsappcompanion.desktop

internal class BackFcaImportStepAction(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() {
        state.backFcaImportStep()
    }
}
