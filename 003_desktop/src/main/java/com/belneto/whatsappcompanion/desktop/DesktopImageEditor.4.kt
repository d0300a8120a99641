package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs

// Handlers for the image editor's mosaic selection, canvas sizing, wheel zoom, overlay drawing,
// pending text commit and the button and prompt labels.

private fun selectMosaicIndex(
    index: Int,
    mosaicIndex: MutableState<Int>,
) {
    writeMosaicIndex(mosaicIndex, index)
}

private fun updateCanvasSize(
    canvasSize: MutableState<Size>,
    size: IntSize,
) {
    writeCanvasSize(canvasSize, Size(size.width.toFloat(), size.height.toFloat()))
}

private fun AwaitPointerEventScope.handleWheelZoom(
    liveTransform: State<MediaDisplayTransform>,
    zoom: MutableState<Float>,
    panX: MutableState<Float>,
    panY: MutableState<Float>,
    zoomIsFit: MutableState<Boolean>,
    event: PointerEvent,
) {
    // Only the first pointer change is read; an event without changes is ignored.
    val change = event.changes.firstOrNull() ?: return
    val scroll = change.scrollDelta.y
    // Events with no vertical scroll leave zoom, pan and fit mode untouched.
    if (scroll == 0f) return
    val transform = readLiveTransform(liveTransform)
    val next =
        wheelZoomKeepingPointer(transform, change.position.x, change.position.y, scroll < 0f)
    writeZoom(zoom, next.scale)
    writePanX(panX, next.panX)
    writePanY(panY, next.panY)
    // Wheel zoom leaves fit mode.
    writeZoomIsFit(zoomIsFit, false)
}

private fun DrawScope.drawEditorOverlay(
    bitmap: ImageBitmap,
    transform: MediaDisplayTransform,
    color: Int,
    brushWidth: Float,
    strokePoints: MutableState<List<EditPoint>>,
    dragStart: MutableState<Offset?>,
    dragEnd: MutableState<Offset?>,
    tool: MutableState<EditorTool>,
) {
    drawEditorPreview(bitmap, transform)
    // A path needs at least two points, so a one-point stroke draws nothing.
    if (readStrokePoints(strokePoints).size > 1) {
        val path = Path()
        readStrokePoints(strokePoints).forEachIndexed { index, point ->
            val c = imageToCanvas(point, transform)
            if (index == 0) path.moveTo(c.x, c.y) else path.lineTo(c.x, c.y)
        }
        // Width follows the display scale: brush width 4 at scale 2.5 draws 10 px.
        drawPath(
            path = path,
            color = Color(color),
            style = Stroke(width = brushWidth * transform.scale),
        )
    }
    // Crop / mosaic selection guide, drawn while a drag is in progress.
    val start = readDragStart(dragStart)
    val end = readDragEnd(dragEnd)
    if ((readTool(tool) == EditorTool.Mosaic || readTool(tool) == EditorTool.Crop) && start != null && end != null) {
        // Min and abs normalise the drag so any direction gives a positive rectangle: start (100,
        // 50) and end (40, 80) draw at (40, 50) with size 60 × 30.
        drawRect(
            color = Color.White,
            topLeft = Offset(minOf(start.x, end.x), minOf(start.y, end.y)),
            size = Size(abs(end.x - start.x), abs(end.y - start.y)),
            style = Stroke(width = 2f),
        )
    }
}

private fun onPendingTextChanged(
    pendingText: MutableState<String>,
    text: String,
) {
    writePendingText(pendingText, text)
}

private fun commitPendingText(
    state: DesktopChatState,
    anchor: EditPoint,
    color: Int,
    current: EditSize,
    pendingText: MutableState<String>,
    textIndex: MutableState<Int>,
    pendingTextAnchor: MutableState<EditPoint?>,
) {
    // Blank or whitespace-only text adds no edit operation.
    if (readPendingText(pendingText).isNotBlank()) {
        // The text index must be a valid index into EDITOR_TEXT_SIZE_FACTORS, or the lookup
        // throws.
        mediaEditorApply(
            state,
            EditOp.TextOp(
                anchor,
                readPendingText(pendingText),
                color,
                editorSizeFor(
                    current,
                    EDITOR_TEXT_SIZE_FACTORS[readTextIndex(textIndex)].toFloat(),
                    8f,
                ),
            ),
        )
    }
    // The anchor is cleared even when nothing was applied, so blank text still closes the text
    // prompt.
    writePendingTextAnchor(pendingTextAnchor, null)
}

@Composable private fun RowScope.okButtonLabel(strings: DesktopImageEditorStrings) = Text(strings.ok)

@Composable private fun RowScope.cancelButtonLabel(strings: DesktopImageEditorStrings) = Text(strings.cancel)

@Composable private fun textPromptLabel(strings: DesktopImageEditorStrings) = Text(strings.textPrompt)
