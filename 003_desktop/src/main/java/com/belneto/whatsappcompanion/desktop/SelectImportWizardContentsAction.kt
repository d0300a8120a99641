/*
 * Callback that takes an ImportContents choice and passes it on to selectImportWizardContents on
 * the state.
 */
package com.belneto.whatsappcompanion.desktop

internal class SelectImportWizardContentsAction(
    private val state: DesktopChatState,
) : (ImportContents) -> Unit {
    override fun invoke(contents: ImportContents) {
        state.selectImportWizardContents(contents)
    }
}
