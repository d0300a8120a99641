package com.belneto.whatsappcompanion.desktop

/**
 * A null self is passed through unchanged, and this class never substitutes a default.
 */
private class SelectTelegramImportSelfAction(
    private val state: DesktopChatState,
) : (String?) -> Unit {
    override fun invoke(self: String?) {
        state.selectTelegramImportSelf(self)
    }
}
