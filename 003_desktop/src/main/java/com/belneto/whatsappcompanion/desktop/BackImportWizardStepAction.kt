/*
 * Gives the UI a no-argument callback that calls backImportWizardStep on the shared state.
 */
package com.belneto.whatsappcompanion.desktop

internal class BackImportWizardStepAction(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() {
        state.backImportWizardStep()
    }
}
