/*
 * Gives the UI a no-argument callback that calls advanceTelegramImportToConfirm on the shared
 * state.
 */
package com.belneto.whatsappcompanion.desktop

internal class AdvanceTelegramImportToConfirmAction(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() {
        state.advanceTelegramImportToConfirm()
    }
}
