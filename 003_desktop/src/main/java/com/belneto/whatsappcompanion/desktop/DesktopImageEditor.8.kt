package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun imageEditorContentLambda58_6(
    editor: MediaImageEditorUi,
    state: DesktopChatState,
    strings: DesktopImageEditorStrings,
    enabled: Boolean,
) {
    // Arrangement.End with 8.dp spacing keeps the controls against the right edge, so the spinner
    // sits left of the buttons and they shift when it appears.
    Row(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner only reflects editor.busy and disables nothing itself; send, save and copy
        // depend solely on the caller's enabled flag.
        if (editor.busy) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp))
        }
        TextButton(onClick = { mediaViewerSendEdited(state) }, enabled = enabled) {
            imageEditorContentLambda58_6_0_1(strings, this)
        }
        TextButton(onClick = { mediaViewerSaveEdited(state) }, enabled = enabled) {
            imageEditorContentLambda58_6_0_3(strings, this)
        }
        TextButton(onClick = { mediaViewerCopyEdited(state) }, enabled = enabled) {
            imageEditorContentLambda58_6_0_5(strings, this)
        }
        // Closing stays available even while the other actions are disabled.
        TextButton(onClick = { mediaEditorRequestClose(state) }) {
            imageEditorContentLambda58_6_0_7(strings, this)
        }
    }
}

/**
 * These getter/setter pairs read and write a MutableState's value, and a write recomposes whatever
 * reads that state.
 */
private fun imageEditorContentLambda1(toolState: MutableState<EditorTool>): EditorTool = toolState.value

private fun imageEditorContentLambda2(toolState: MutableState<EditorTool>, it: EditorTool) {
    toolState.value = it
}

/**
 * The index setters store the value as given, with no range check here.
 */
private fun imageEditorContentLambda4(colorIndexState: MutableState<Int>): Int = colorIndexState.value

private fun imageEditorContentLambda5(colorIndexState: MutableState<Int>, it: Int) {
    colorIndexState.value = it
}

private fun imageEditorContentLambda7(brushIndexState: MutableState<Int>): Int = brushIndexState.value

private fun imageEditorContentLambda8(brushIndexState: MutableState<Int>, it: Int) {
    brushIndexState.value = it
}

private fun imageEditorContentLambda10(textIndexState: MutableState<Int>): Int = textIndexState.value

private fun imageEditorContentLambda11(textIndexState: MutableState<Int>, it: Int) {
    textIndexState.value = it
}

private fun imageEditorContentLambda13(mosaicIndexState: MutableState<Int>): Int = mosaicIndexState.value

private fun imageEditorContentLambda14(mosaicIndexState: MutableState<Int>, it: Int) {
    mosaicIndexState.value = it
}
