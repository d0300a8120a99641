/*
 * Gives the UI a no-argument callback that calls dismissFcaImportWizard on the shared state.
 */
package com.belneto.whatsappcompanion.desktop

internal class DismissFcaImportWizardAction(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() {
        state.dismissFcaImportWizard()
    }
}
