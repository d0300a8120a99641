/*
 * Gives the UI a no-argument callback that calls confirmTelegramImport on the shared state.
 */
package com.belneto.whatsappcompanion.desktop

internal class ConfirmTelegramImportAction(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() {
        state.confirmTelegramImport()
    }
}
