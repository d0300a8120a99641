/*
 * Callback that takes a picked FcaArchiveCredential and passes it on to openPickedFcaArchive on
 * the state.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.FcaArchiveCredential

internal class OpenPickedFcaArchiveAction(
    private val state: DesktopChatState,
) : (FcaArchiveCredential) -> Unit {
    override fun invoke(credential: FcaArchiveCredential) {
        state.openPickedFcaArchive(credential)
    }
}
