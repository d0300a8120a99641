/*
 * Zero-argument callback that calls chatState.openConversationMigration each time it is invoked.
 */
package com.belneto.whatsappcompanion.desktop

internal class ConversationMigrationOpener(private val chatState: DesktopChatState) : () -> Unit {
    override fun invoke() = chatState.openConversationMigration()
}
