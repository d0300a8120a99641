/*
 * Gives the UI a no-argument callback that calls advanceImportWizard on the shared state.
 */
package com.belneto.whatsappcompanion.desktop

internal class AdvanceImportWizardAction(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() {
        state.advanceImportWizard()
    }
}
