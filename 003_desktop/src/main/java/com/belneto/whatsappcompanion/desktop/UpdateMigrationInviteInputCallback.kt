/*
 * Each input string reaches the state's updateMigrationInviteInput unchanged, with no checks here.
 */
package com.belneto.whatsappcompanion.desktop

internal class UpdateMigrationInviteInputCallback(
    private val state: DesktopChatState,
) : (String) -> Unit {
    override fun invoke(value: String) = state.updateMigrationInviteInput(value)
}
