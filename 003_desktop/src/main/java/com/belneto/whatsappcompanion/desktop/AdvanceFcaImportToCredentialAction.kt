/*
 * Gives the UI a no-argument callback that calls advanceFcaImportToCredential on the shared state.
 */
package com.belneto.whatsappcompanion.desktop

internal class AdvanceFcaImportToCredentialAction(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() {
        state.advanceFcaImportToCredential()
    }
}
