/*
 * A no-argument callback that forwards each call to the state's mediaViewerZoomOut.
 */
package com.belneto.whatsappcompanion.desktop

internal class ZoomOutAction(private val state: DesktopChatState) :
    Function0<Unit> {
    override fun invoke() {
        state.mediaViewerZoomOut()
    }
}
