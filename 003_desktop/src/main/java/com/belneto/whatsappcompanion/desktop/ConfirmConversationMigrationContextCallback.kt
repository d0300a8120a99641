/*
 * Each invocation forwards, without arguments, to the state's confirmConversationMigrationContext
 * method.
 */
package com.belneto.whatsappcompanion.desktop

internal class ConfirmConversationMigrationContextCallback(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() = state.confirmConversationMigrationContext()
}
