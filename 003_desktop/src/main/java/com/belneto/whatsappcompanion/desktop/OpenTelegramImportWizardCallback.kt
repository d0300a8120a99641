/*
 * Each call forwards, without arguments, to the state's openTelegramImportWizard.
 */
package com.belneto.whatsappcompanion.desktop

internal class OpenTelegramImportWizardCallback(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() = state.openTelegramImportWizard()
}
