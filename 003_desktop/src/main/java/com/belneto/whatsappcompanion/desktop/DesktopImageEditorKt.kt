/*
 * Thin read and write helpers over Compose `MutableState` and `State` holders for an image editor:
 * keep-ratio flag, zoom and fit mode, pan offsets, canvas size, drag endpoints, stroke points,
 * pending text and its anchor, and the preview bitmap. Read-only `State` readers expose live
 * values (transform, size, brush width, colour, keep-ratio, mosaic block). A small composable
 * labels tool buttons. Three helpers apply translate, rotate and scale to a `DrawTransform`, each
 * rotating or scaling about the current origin.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawTransform

/**
 * Reading `.value` inside a composable or draw scope subscribes that scope, so a later write
 * through the matching writer triggers recomposition or redraw.
 */
internal fun readKeepRatio(keepRatio: MutableState<Boolean>): Boolean = keepRatio.value

internal fun writeKeepRatio(keepRatio: MutableState<Boolean>, value: Boolean) {
    keepRatio.value = value
}

private fun readZoom(zoom: MutableState<Float>): Float = zoom.value

internal fun writeZoom(zoom: MutableState<Float>, value: Float) {
    zoom.value = value
}

private fun readZoomIsFit(zoomIsFit: MutableState<Boolean>): Boolean = zoomIsFit.value

internal fun writeZoomIsFit(zoomIsFit: MutableState<Boolean>, value: Boolean) {
    zoomIsFit.value = value
}

private fun readPanX(panX: MutableState<Float>): Float = panX.value

internal fun writePanX(panX: MutableState<Float>, value: Float) {
    panX.value = value
}

private fun readPanY(panY: MutableState<Float>): Float = panY.value

internal fun writePanY(panY: MutableState<Float>, value: Float) {
    panY.value = value
}

private fun readCanvasSize(canvasSize: MutableState<Size>): Size = canvasSize.value

internal fun writeCanvasSize(canvasSize: MutableState<Size>, value: Size) {
    canvasSize.value = value
}

/**
 * May return null, as the held type is nullable; callers must handle the null case before using
 * the offset.
 */
internal fun readDragStart(dragStart: MutableState<Offset?>): Offset? = dragStart.value

private fun writeDragStart(dragStart: MutableState<Offset?>, value: Offset?) {
    dragStart.value = value
}

internal fun readDragEnd(dragEnd: MutableState<Offset?>): Offset? = dragEnd.value

private fun writeDragEnd(dragEnd: MutableState<Offset?>, value: Offset?) {
    dragEnd.value = value
}

/**
 * The state holds a read-only `List`, so observers see a change only when a new list is assigned
 * through `writeStrokePoints`.
 */
internal fun readStrokePoints(strokePoints: MutableState<List<EditPoint>>): List<EditPoint> =
    strokePoints.value

private fun writeStrokePoints(strokePoints: MutableState<List<EditPoint>>, value: List<EditPoint>) {
    strokePoints.value = value
}

private fun readPendingTextAnchor(pendingTextAnchor: MutableState<EditPoint?>): EditPoint? =
    pendingTextAnchor.value

internal fun writePendingTextAnchor(pendingTextAnchor: MutableState<EditPoint?>, value: EditPoint?) {
    pendingTextAnchor.value = value
}

internal fun readPendingText(pendingText: MutableState<String>): String = pendingText.value

internal fun writePendingText(pendingText: MutableState<String>, value: String) {
    pendingText.value = value
}

private fun readPreview(preview: MutableState<ImageBitmap>): ImageBitmap = preview.value

private fun writePreview(preview: MutableState<ImageBitmap>, value: ImageBitmap) {
    preview.value = value
}

/**
 * These take `State` rather than `MutableState`, so nothing here can write the live values.
 */
internal fun readLiveTransform(liveTransform: State<MediaDisplayTransform>): MediaDisplayTransform =
    liveTransform.value

private fun readLiveCurrent(liveCurrent: State<EditSize>): EditSize = liveCurrent.value

private fun readLiveBrushWidth(liveBrushWidth: State<Float>): Float = liveBrushWidth.value

private fun readLiveColor(liveColor: State<Int>): Int = liveColor.value

private fun readLiveKeepRatio(liveKeepRatio: State<Boolean>): Boolean = liveKeepRatio.value

private fun readLiveMosaicBlock(liveMosaicBlock: State<Int>): Int = liveMosaicBlock.value

// Label of a tool button; the selected tool is shown in brackets.
@Composable
private fun RowScope.ToolButtonText(selected: Boolean, label: String) {
    Text(if (selected) "[" + label + "]" else label)
}

/**
 * Moves the origin by (x, y). Later rotate and scale calls pivot at `Offset.Zero` of the moved
 * origin, so call order changes the result.
 */
internal fun drawEditorPreviewTranslate(transform: DrawTransform, x: Float, y: Float) {
    transform.translate(x, y)
}

/**
 * Rotates by `degrees` about the current origin, not the canvas centre.
 */
internal fun drawEditorPreviewRotate(transform: DrawTransform, degrees: Float) {
    transform.rotate(degrees, Offset.Zero)
}

/**
 * Scales both axes by the same factor about the current origin. For example, 2 doubles sizes and
 * distances from the origin, and 1 leaves them unchanged.
 */
internal fun drawEditorPreviewScale(transform: DrawTransform, value: Float) {
    transform.scale(value, value, Offset.Zero)
}
