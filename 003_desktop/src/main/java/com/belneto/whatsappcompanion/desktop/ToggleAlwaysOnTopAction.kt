/*
 * A no-argument callback that forwards each call to the state's mediaViewerToggleAlwaysOnTop.
 */
package com.belneto.whatsappcompanion.desktop

internal class ToggleAlwaysOnTopAction(private val state: DesktopChatState) :
    Function0<Unit> {
    override fun invoke() {
        state.mediaViewerToggleAlwaysOnTop()
    }
}
