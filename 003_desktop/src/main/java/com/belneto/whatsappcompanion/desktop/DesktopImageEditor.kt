package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import java.util.Locale

// Hosts the image editor in its own window while the media viewer has an editor session open.
// Ctrl/Cmd+Z undoes, Ctrl/Cmd+Shift+Z and Ctrl/Cmd+Y redo.
@Composable
fun DesktopImageEditorWindow(state: DesktopChatState) {
    if (!state.mediaViewer.open) return
    // Without an open session no window is composed, so closing the session removes the window.
    val editor = state.mediaViewer.editor.session ?: return
    val strings = desktopImageEditorStrings(state.accountPreferences?.uiLanguage)
    // Locale.US keeps the lowercase check independent of the default locale's case rules.
    val macOs = System.getProperty("os.name").lowercase(Locale.US).contains("mac")
    Window(
        title = strings.title,
        state = rememberWindowState(size = DpSize(1000.dp, 760.dp)),
        onCloseRequest = remember(state) { { mediaEditorRequestClose(state) } },
        onPreviewKeyEvent = remember(macOs, state) {
            { event: KeyEvent ->
                if (event.type != KeyEventType.KeyDown) {
                    // Only KeyDown acts, so one press runs undo or redo once rather than again on
                    // release.
                    false
                } else {
                    val shortcutDown = shortcutModifierDown(macOs, event.isCtrlPressed, event.isMetaPressed)
                    when {
                        // This branch must stay above the plain Z branch, because that branch also
                        // matches Shift+Z and would turn redo into undo.
                        shortcutDown && event.key == Key.Z && event.isShiftPressed -> {
                            mediaEditorRedo(state)
                            // Returning true consumes the key so the editor content does not also
                            // receive it.
                            true
                        }
                        shortcutDown && event.key == Key.Z -> {
                            mediaEditorUndo(state)
                            true
                        }
                        shortcutDown && event.key == Key.Y -> {
                            mediaEditorRedo(state)
                            true
                        }
                        else -> false
                    }
                }
            }
        }
    ) {
        DesktopImageEditorWindowContent(
            state = state,
            editor = editor,
            strings = strings
        )
    }
}
