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
 * Reading a state value during composition subscribes the caller. Assigning it through the write
 * helpers invalidates whatever read it, so those reads run again.
 */
internal fun readKeepRatio(keepRatioDelegate: MutableState<Boolean>): Boolean = keepRatioDelegate.value

internal fun writeKeepRatio(keepRatioDelegate: MutableState<Boolean>, value: Boolean) {
    keepRatioDelegate.value = value
}

private fun readZoom(zoomDelegate: MutableState<Float>): Float = zoomDelegate.value

internal fun writeZoom(zoomDelegate: MutableState<Float>, value: Float) {
    zoomDelegate.value = value
}

private fun readZoomIsFit(zoomIsFitDelegate: MutableState<Boolean>): Boolean = zoomIsFitDelegate.value

internal fun writeZoomIsFit(zoomIsFitDelegate: MutableState<Boolean>, value: Boolean) {
    zoomIsFitDelegate.value = value
}

private fun readPanX(panXDelegate: MutableState<Float>): Float = panXDelegate.value

internal fun writePanX(panXDelegate: MutableState<Float>, value: Float) {
    panXDelegate.value = value
}

private fun readPanY(panYDelegate: MutableState<Float>): Float = panYDelegate.value

internal fun writePanY(panYDelegate: MutableState<Float>, value: Float) {
    panYDelegate.value = value
}

private fun readCanvasSize(canvasSizeDelegate: MutableState<Size>): Size = canvasSizeDelegate.value

internal fun writeCanvasSize(canvasSizeDelegate: MutableState<Size>, value: Size) {
    canvasSizeDelegate.value = value
}

/**
 * Null is stored and returned unchanged, so callers must handle an absent offset.
 */
internal fun readDragStart(dragStartDelegate: MutableState<Offset?>): Offset? = dragStartDelegate.value

private fun writeDragStart(dragStartDelegate: MutableState<Offset?>, value: Offset?) {
    dragStartDelegate.value = value
}

internal fun readDragEnd(dragEndDelegate: MutableState<Offset?>): Offset? = dragEndDelegate.value

private fun writeDragEnd(dragEndDelegate: MutableState<Offset?>, value: Offset?) {
    dragEndDelegate.value = value
}

internal fun readStrokePoints(strokePointsDelegate: MutableState<List<EditPoint>>): List<EditPoint> =
    strokePointsDelegate.value

private fun writeStrokePoints(strokePointsDelegate: MutableState<List<EditPoint>>, value: List<EditPoint>) {
    strokePointsDelegate.value = value
}

private fun readPendingTextAnchor(pendingTextAnchorDelegate: MutableState<EditPoint?>): EditPoint? =
    pendingTextAnchorDelegate.value

internal fun writePendingTextAnchor(pendingTextAnchorDelegate: MutableState<EditPoint?>, value: EditPoint?) {
    pendingTextAnchorDelegate.value = value
}

internal fun readPendingText(pendingTextDelegate: MutableState<String>): String = pendingTextDelegate.value

internal fun writePendingText(pendingTextDelegate: MutableState<String>, value: String) {
    pendingTextDelegate.value = value
}

private fun readPreview(previewDelegate: MutableState<ImageBitmap>): ImageBitmap = previewDelegate.value

private fun writePreview(previewDelegate: MutableState<ImageBitmap>, value: ImageBitmap) {
    previewDelegate.value = value
}

/**
 * These take read-only State, so the values can be observed here but never set.
 */
internal fun readLiveTransform(liveTransformDelegate: State<MediaDisplayTransform>): MediaDisplayTransform =
    liveTransformDelegate.value

private fun readLiveCurrent(liveCurrentDelegate: State<EditSize>): EditSize = liveCurrentDelegate.value

private fun readLiveBrushWidth(liveBrushWidthDelegate: State<Float>): Float = liveBrushWidthDelegate.value

private fun readLiveColor(liveColorDelegate: State<Int>): Int = liveColorDelegate.value

private fun readLiveKeepRatio(liveKeepRatioDelegate: State<Boolean>): Boolean = liveKeepRatioDelegate.value

private fun readLiveMosaicBlock(liveMosaicBlockDelegate: State<Int>): Int = liveMosaicBlockDelegate.value

// Label of a tool button; the selected tool is shown in brackets.
@Composable
private fun RowScope.ToolButtonText(selected: Boolean, label: String) {
    Text(if (selected) "[" + label + "]" else label)
}

internal fun drawEditorPreviewTranslate(withTransform: DrawTransform, x: Float, y: Float) {
    // Shifts the origin for every later rotate and scale in the same transform block.
    withTransform.translate(x, y)
}

internal fun drawEditorPreviewRotate(withTransform: DrawTransform, degrees: Float) {
    // Pivot is Offset.Zero rather than the default centre, so rotation turns about the origin left
    // by any earlier translate. Swapping the order of translate and rotate moves the image.
    withTransform.rotate(degrees, Offset.Zero)
}

internal fun drawEditorPreviewScale(withTransform: DrawTransform, value: Float) {
    // The same factor goes on both axes about the origin, so the aspect ratio is kept. A factor of
    // zero collapses the drawing to a point.
    withTransform.scale(value, value, Offset.Zero)
}
