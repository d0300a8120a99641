/*
 * Callback that takes an ImportSource choice and passes it on to selectImportWizardSource on the
 * state.
 */
package com.belneto.whatsappcompanion.desktop

internal class SelectImportWizardSourceAction(
    private val state: DesktopChatState,
) : (ImportSource) -> Unit {
    override fun invoke(source: ImportSource) {
        state.selectImportWizardSource(source)
    }
}
