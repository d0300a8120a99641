/*
 * No-argument callback that forwards each call to the state's claimMigrationInvite.
 */
package com.belneto.whatsappcompanion.desktop

internal class ClaimMigrationInviteCallback(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() = state.claimMigrationInvite()
}
