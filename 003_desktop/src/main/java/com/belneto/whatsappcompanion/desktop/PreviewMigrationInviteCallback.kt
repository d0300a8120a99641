/*
 * Function object whose every invocation calls the state's previewMigrationInvite.
 */
package com.belneto.whatsappcompanion.desktop

internal class PreviewMigrationInviteCallback(
    private val state: DesktopChatState,
) : () -> Unit {
    override fun invoke() = state.previewMigrationInvite()
}
