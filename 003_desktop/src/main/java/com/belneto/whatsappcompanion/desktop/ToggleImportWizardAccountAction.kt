/*
 * Callback that takes an account string and passes it on to toggleImportWizardAccount on the
 * state.
 */
package com.belneto.whatsappcompanion.desktop

internal class ToggleImportWizardAccountAction(
    private val state: DesktopChatState,
) : (String) -> Unit {
    override fun invoke(account: String) {
        state.toggleImportWizardAccount(account)
    }
}
