package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.FrameWindowScope
import com.belneto.whatsappcompanion.ChatMessage
import java.awt.Frame

// Content of the media viewer window: keeps the window in sync with the viewer state
// and hosts the viewer content inside the material theme.
@Composable
private fun FrameWindowScope.DesktopMediaViewerWindowBody(
    state: DesktopChatState,
    strings: DesktopMediaViewerStrings,
    isVideo: Boolean,
    imageToolItems: List<DesktopImageEditorTool>,
    editorStrings: DesktopImageEditorStrings,
    ui: MediaViewerUi,
    index: Int,
    count: Int,
    current: ChatMessage?,
    ordered: List<ChatMessage>,
) {
    // Runs once per window. Bounds are saved only when the window is not fully maximized, so the
    // remembered size is the normal one, not the screen-filling one.
    LaunchedEffect(window) {
        if (window.extendedState and Frame.MAXIMIZED_BOTH != Frame.MAXIMIZED_BOTH) {
            state.rememberMediaViewerBounds(window.bounds)
        }
    }
    // Re-applied whenever the flag changes. Any failure from the setter is swallowed, so the
    // window just keeps its current stacking.
    LaunchedEffect(ui.alwaysOnTop) {
        runCatching { mediaViewerAlwaysOnTopSetter(window).invoke(ui.alwaysOnTop) }
    }
    // Read once here and passed down as a plain float, so the content gets the density of this
    // window's composition.
    val density = LocalDensity.current.density
    MaterialTheme {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Branch order matters. Escape is consumed only while a tool panel is open.
                    // With a panel open, arrows are left unhandled so the panel's controls get
                    // them instead of the viewer stepping.
                    when {
                        event.key == Key.Escape && ui.openToolPanel != null -> {
                            ui.openToolPanel = null
                            true
                        }
                        // Accepting Ctrl or Meta makes the shortcut work with either platform's
                        // usual modifier.
                        event.key == Key.S && (event.isCtrlPressed || event.isMetaPressed) -> {
                            ui.openToolPanel = DesktopImageEditorToolId.Adjust
                            true
                        }
                        (event.key == Key.DirectionLeft || event.key == Key.DirectionRight) && ui.openToolPanel != null -> false
                        // The zoom and pan are cleared before stepping, so the next item does not
                        // inherit the previous item's transform.
                        event.key == Key.DirectionLeft -> { ui.clearMediaTransform(); state.stepMediaViewer(-1); true }
                        event.key == Key.DirectionRight -> { ui.clearMediaTransform(); state.stepMediaViewer(1); true }
                        else -> false
                    }
                },
            color = MaterialTheme.colorScheme.surfaceContainerLowest,
        ) {
            DesktopMediaViewerContent(
                strings = strings,
                index = index,
                count = count,
                ui = ui,
                isVideo = isVideo,
                state = state,
                density = density,
                editorStrings = editorStrings,
                imageToolItems = imageToolItems,
                ordered = ordered,
                current = current,
            )
        }
    }
}

// The overflow menu items close the menu before running their action.
private fun copyMenuItemClick(
    onCopy: () -> Unit,
    moreOpen: MutableState<Boolean>,
) {
    moreOpen.value = false
    onCopy()
}

private fun printMenuItemClick(
    onPrint: () -> Unit,
    moreOpen: MutableState<Boolean>,
) {
    moreOpen.value = false
    onPrint()
}

private fun openWithSystemMenuItemClick(
    onOpenWithSystem: () -> Unit,
    moreOpen: MutableState<Boolean>,
) {
    moreOpen.value = false
    onOpenWithSystem()
}

private fun locateMenuItemClick(
    onLocate: () -> Unit,
    moreOpen: MutableState<Boolean>,
) {
    moreOpen.value = false
    onLocate()
}

private fun editMenuItemClick(
    onEdit: () -> Unit,
    moreOpen: MutableState<Boolean>,
) {
    moreOpen.value = false
    onEdit()
}

private fun mediaViewerMenuItemClick(
    moreOpen: MutableState<Boolean>,
    onClick: () -> Unit,
) {
    moreOpen.value = false
    onClick()
}

@Composable
private fun mediaViewerToolbarLabel(text: String) {
    Text(text)
}

@Composable
private fun mediaViewerCopyLabel(strings: DesktopMediaViewerStrings) {
    Text(strings.copy)
}

@Composable
private fun mediaViewerPrintLabel(strings: DesktopMediaViewerStrings) {
    Text(strings.print)
}

@Composable
private fun mediaViewerEditLabel(label: String) {
    Text(label)
}

@Composable
private fun mediaViewerOpenWithSystemLabel(strings: DesktopMediaViewerStrings) {
    Text(strings.openWithSystem)
}

@Composable
private fun mediaViewerLocateLabel(strings: DesktopMediaViewerStrings) {
    Text(strings.locateInChat)
}

@Composable
private fun RowScope.mediaViewerMoreLabel(strings: DesktopMediaViewerStrings) {
    Text(strings.more)
}
