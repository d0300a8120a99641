/*
 * Gives the UI a no-argument callback that calls advanceTelegramImportToSessions on the shared
 * state.
 */
package com.belneto.whatsappcompanion.desktop

internal class AdvanceTelegramImportToSessionsAction(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() {
        state.advanceTelegramImportToSessions()
    }
}
