/*
 * Gives the UI a no-argument callback that calls dismissTelegramImportWizard on the shared state.
 */
package com.belneto.whatsappcompanion.desktop

internal class DismissTelegramImportWizardAction(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() {
        state.dismissTelegramImportWizard()
    }
}
