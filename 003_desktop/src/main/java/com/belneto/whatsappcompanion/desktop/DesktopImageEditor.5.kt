package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Text entry for a new text layer at the chosen anchor; the pending text and layer
// counter are owned by the caller so they survive the panel closing.
@Composable
private fun TextPanel(
    state: DesktopChatState,
    strings: DesktopImageEditorStrings,
    anchor: EditPoint,
    color: Int,
    textSize: EditSize,
    pendingTextState: MutableState<String>,
    textIndexState: MutableState<Int>,
    onPendingTextAnchorChange: (EditPoint?) -> Unit
) {
    // Delegating to the caller's states keeps typed text and the counter across panel reopenings.
    var pendingText by pendingTextState
    var textIndex by textIndexState
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            pendingText,
            { pendingText = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(strings.addText) }
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Blank or whitespace-only text adds nothing and leaves the panel open.
            TextButton(onClick = {
                if (pendingText.isNotBlank()) {
                    // The fifth argument grows by 40 per layer added here: the first gets 0, the
                    // third 80.
                    state.addTextLayerAtPoint(
                        pendingText,
                        anchor.x,
                        anchor.y,
                        textIndex * 40,
                        color,
                        textSize
                    )
                    // The text is cleared and the counter advanced before the panel closes, ready
                    // for the next layer.
                    pendingText = ""
                    textIndex++
                    onPendingTextAnchorChange(null)
                }
            }) { Text(strings.addText) }
            // Cancel only closes the panel; the typed text stays in the caller's state.
            TextButton(onClick = { onPendingTextAnchorChange(null) }) { Text(strings.cancel) }
        }
    }
}
