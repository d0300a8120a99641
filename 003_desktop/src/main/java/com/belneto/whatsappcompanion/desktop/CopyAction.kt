/*
 * A no-argument callback that forwards each call to the state's mediaViewerCopy.
 */
package com.belneto.whatsappcompanion.desktop

internal class CopyAction(private val state: DesktopChatState) :
    Function0<Unit> {
    override fun invoke() {
        state.mediaViewerCopy()
    }
}
