/*
 * Callback that takes a nullable self value, null included, and passes it on to
 * selectTelegramImportSelf.
 */
package com.belneto.whatsappcompanion.desktop

internal class SelectTelegramImportSelfAction(
    private val state: DesktopChatState,
) : (String?) -> Unit {
    override fun invoke(self: String?) {
        state.selectTelegramImportSelf(self)
    }
}
