package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Text labels of the image editor's buttons. Each label reads its text from the
// editor strings and draws it in the button's row scope.

@Composable
private fun RowScope.SendButtonLabel(strings: DesktopImageEditorStrings) {
    // The RowScope receiver is unused in the body; it only limits where these private labels can
    // be called, such as a material3 Button's content.
    Text(strings.send)
}

@Composable
private fun RowScope.SaveAsButtonLabel(strings: DesktopImageEditorStrings) {
    Text(strings.saveAs)
}

@Composable
private fun RowScope.CopyButtonLabel(strings: DesktopImageEditorStrings) {
    Text(strings.copy)
}

@Composable
private fun RowScope.CancelButtonLabel(strings: DesktopImageEditorStrings) {
    Text(strings.cancel)
}
