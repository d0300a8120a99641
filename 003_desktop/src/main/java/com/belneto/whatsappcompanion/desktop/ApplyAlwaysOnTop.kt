/*
 * Copies the viewer UI's alwaysOnTop flag onto the frame's AWT window.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.window.FrameWindowScope

fun applyAlwaysOnTop(scope: FrameWindowScope, ui: MediaViewerUi) {
    scope.window.isAlwaysOnTop = ui.alwaysOnTop
}
