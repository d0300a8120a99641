/*
 * No-argument callback whose every call runs openImportWizard on the state.
 */
package com.belneto.whatsappcompanion.desktop

internal class OpenImportWizardCallback(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() = state.openImportWizard()
}
