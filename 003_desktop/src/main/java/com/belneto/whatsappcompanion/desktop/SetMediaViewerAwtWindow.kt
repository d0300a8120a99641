/*
 * Stores the scope's AWT window in the state, replacing any window stored earlier.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.window.FrameWindowScope

fun setMediaViewerAwtWindow(state: DesktopChatState, scope: FrameWindowScope) {
    state.mediaViewerAwtWindow = scope.window
}
