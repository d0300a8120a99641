/*
 * No-argument callback that runs prepareConversationMigration on the shared state.
 */
package com.belneto.whatsappcompanion.desktop

internal class PrepareConversationMigrationCallback(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() = state.prepareConversationMigration()
}
