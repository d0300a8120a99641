/*
 * Gives the UI a no-argument callback that calls dismissImportWizard on the shared state.
 */
package com.belneto.whatsappcompanion.desktop

internal class DismissImportWizardAction(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() {
        state.dismissImportWizard()
    }
}
