/*
 * Wraps the state's closeConversationMigration as a no-argument function for UI wiring.
 */
package com.belneto.whatsappcompanion.desktop

internal class CloseConversationMigrationCallback(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() = state.closeConversationMigration()
}
