/*
 * A no-argument callback that forwards each call to the state's mediaViewerRotate.
 */
package com.belneto.whatsappcompanion.desktop

internal class RotateAction(private val state: DesktopChatState) :
    Function0<Unit> {
    override fun invoke() {
        state.mediaViewerRotate()
    }
}
