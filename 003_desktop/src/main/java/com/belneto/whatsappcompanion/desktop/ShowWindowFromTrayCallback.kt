/*
 * Calls showWindow with the window state and visibility flag captured at construction, with the
 * same body as ShowWindowCallback.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

private class ShowWindowFromTrayCallback(
    private val windowState: WindowState,
    private val windowVisibleState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke(): Unit = showWindow(windowState, windowVisibleState)
}
