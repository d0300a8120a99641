package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

@Composable
private fun ToolButton(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        enabled = enabled,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

private fun DrawScope.drawEditorPreview(
    bitmap: ImageBitmap,
    display: MediaDisplayTransform,
) {
    withTransform({
        // Scale is applied with the same factor on both axes, so the preview keeps the image's
        // aspect ratio.
        applyViewerDisplayTransform(
            display,
            { x, y -> translate(x, y) },
            { degrees -> rotate(degrees) },
            { scale -> scale(scale, scale) },
        )
    }) {
        // The image is drawn centred on the transformed origin.
        drawImage(
            image = bitmap,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(bitmap.width, bitmap.height),
            dstOffset = IntOffset(-display.imageW / 2, -display.imageH / 2),
            dstSize = IntSize(display.imageW, display.imageH),
        )
    }
}

private fun DisposableEffectScope.bindEditorWindow(
    state: DesktopChatState,
    window: ComposeWindow,
): DisposableEffectResult {
    state.setMediaEditorAwtWindow(window)
    return onDispose {
        // Clear the reference only if it still points at this window, so disposing an old window
        // never unregisters a different window set after it.
        if (state.mediaEditorAwtWindow() === window) {
            state.setMediaEditorAwtWindow(null)
        }
    }
}

@Composable
private fun ImageEditorWindowContent(
    state: DesktopChatState,
    editor: MediaImageEditorUi,
    strings: DesktopImageEditorStrings,
    window: ComposeWindow,
) {
    // Keyed on the window, so a new window object disposes the old binding and registers itself.
    DisposableEffect(window) {
        bindEditorWindow(state, window)
    }
    MaterialTheme {
        ImageEditorContent(
            state = state,
            editor = editor,
            strings = strings,
        )
    }
}

@Composable
private fun RowScope.RotateLabel(strings: DesktopImageEditorStrings) {
    Text(
        text = strings.rotate,
    )
}

@Composable
private fun RowScope.UndoLabel(strings: DesktopImageEditorStrings) {
    Text(
        text = strings.undo,
    )
}

@Composable
private fun RowScope.RedoLabel(strings: DesktopImageEditorStrings) {
    Text(
        text = strings.redo,
    )
}

private fun selectColor(
    index: Int,
    setColor: (Int) -> Unit,
) {
    setColor(index)
}

private fun selectBrush(
    index: Int,
    setBrush: (Int) -> Unit,
) {
    setBrush(index)
}

// Text size levels start at 1, the stored index at 0.
private fun selectText(
    size: Int,
    setText: (Int) -> Unit,
) {
    // For example, text size 3 is stored as index 2; a size of 0 would pass -1.
    setText(size - 1)
}
