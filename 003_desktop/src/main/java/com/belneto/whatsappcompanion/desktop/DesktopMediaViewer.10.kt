package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawTransform
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage

private fun DrawTransform.drawViewerDecodedImageTranslate(x: Float, y: Float) = translate(left = x, top = y)
/**
 * The pivot is the origin, not the canvas centre. The order of translate, rotate and scale
 * therefore changes where the image lands.
 */
private fun DrawTransform.drawViewerDecodedImageRotate(degrees: Float) = rotate(degrees = degrees, pivot = Offset.Zero)
private fun DrawTransform.drawViewerDecodedImageScale(scale: Float) = scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero)

private fun DesktopChatState.mediaViewerImageCanvasReportSize(size: IntSize) {
    mediaViewerReportCanvasSize(size.width, size.height)
}

// Wheel up zooms in, wheel down zooms out, anchored at the pointer position.
private fun DesktopChatState.mediaViewerImageCanvasPointer(
    density: Float,
    scope: AwaitPointerEventScope,
    pointer: PointerEvent,
) {
    // Only the first pointer change is read. An event with no changes does nothing.
    val change = pointer.changes.firstOrNull() ?: return
    val scroll = change.scrollDelta.y
    val position = change.position
    // Only vertical scroll counts, so horizontal scroll and a zero delta leave the zoom unchanged.
    when {
        scroll < 0f -> {
            mediaViewerWheelZoom(position.x, position.y, true, density)
        }

        scroll > 0f -> {
            mediaViewerWheelZoom(position.x, position.y, false, density)
        }
    }
}

private fun DesktopChatState.mediaViewerImageCanvasDraw(
    decoded: DecodedViewerImage,
    bitmap: ImageBitmap,
    density: Float,
    canvas: DrawScope,
) {
    val transform = mediaDisplayTransform(
        mediaViewer,
        decoded.width,
        decoded.height,
        canvas.size.width,
        canvas.size.height,
        density,
    )
    canvas.drawViewerDecodedImage(bitmap, transform)
}

/**
 * Lazy grids reject duplicate keys, so each messageId must be unique in the list. Stable keys also
 * keep a cell's state when messages are reordered.
 */
private fun messageKey(message: ChatMessage): Any = message.messageId

private fun LazyGridScope.mediaViewerGridItems(
    messages: List<ChatMessage>,
    config: AuthConfig,
    onSelect: (ChatMessage) -> Unit,
) {
    items(
        count = messages.size,
        key = { index -> messageKey(messages[index]) },
    ) { index ->
        MediaViewerGridCell(messages, config, onSelect, index)
    }
}

@Composable
private fun MediaViewerGridContent(
    messages: List<ChatMessage>,
    config: AuthConfig,
    onSelect: (ChatMessage) -> Unit,
) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 120.dp),
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        mediaViewerGridItems(messages, config, onSelect)
    }
}
