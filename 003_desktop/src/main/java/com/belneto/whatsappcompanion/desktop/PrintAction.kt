/*
 * A no-argument callback that forwards each call to the state's mediaViewerPrint.
 */
package com.belneto.whatsappcompanion.desktop

internal class PrintAction(private val state: DesktopChatState) :
    Function0<Unit> {
    override fun invoke() {
        state.mediaViewerPrint()
    }
}
