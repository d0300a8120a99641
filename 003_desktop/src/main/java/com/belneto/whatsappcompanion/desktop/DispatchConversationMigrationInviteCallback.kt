/*
 * No-argument function object whose every call runs dispatchConversationMigrationInvite on the
 * state.
 */
package com.belneto.whatsappcompanion.desktop

internal class DispatchConversationMigrationInviteCallback(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() = state.dispatchConversationMigrationInvite()
}
