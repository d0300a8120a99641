/*
 * Forwards each no-argument call to the state's refreshConversationMigration.
 */
package com.belneto.whatsappcompanion.desktop

internal class RefreshConversationMigrationCallback(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() = state.refreshConversationMigration()
}
