/*
 * Callback that takes a session string and passes it on to selectTelegramImportSession on the
 * state.
 */
package com.belneto.whatsappcompanion.desktop

internal class SelectTelegramImportSessionAction(
    private val state: DesktopChatState,
) : (String) -> Unit {
    override fun invoke(session: String) {
        state.selectTelegramImportSession(session)
    }
}
