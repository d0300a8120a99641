/*
 * A DisposableEffect result that unregisters this editor's AWT window from the shared chat state.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

internal class MediaEditorWindowDisposer(
    private val state: DesktopChatState,
    private val scope: FrameWindowScope,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check keeps this window's disposal from clearing a different window
        // registered later.
        if (state.mediaEditorAwtWindow === scope.window) {
            state.mediaEditorAwtWindow = null
        }
    }
}
