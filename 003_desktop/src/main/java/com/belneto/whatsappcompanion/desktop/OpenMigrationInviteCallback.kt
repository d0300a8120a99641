/*
 * Wraps the state's openMigrationInvite as a function object taking no arguments.
 */
package com.belneto.whatsappcompanion.desktop

internal class OpenMigrationInviteCallback(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() = state.openMigrationInvite()
}
