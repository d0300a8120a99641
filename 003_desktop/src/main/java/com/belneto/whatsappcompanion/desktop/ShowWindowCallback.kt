/*
 * Wraps showWindow as a no-argument callback that reuses, on every call, the window state and
 * visibility flag captured at construction.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

private class ShowWindowCallback(
    private val windowState: WindowState,
    private val windowVisibleState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke(): Unit = showWindow(windowState, windowVisibleState)
}
