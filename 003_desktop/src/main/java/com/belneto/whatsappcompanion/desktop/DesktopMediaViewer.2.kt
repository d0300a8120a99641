package com.belneto.whatsappcompanion.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope

@Composable
private fun MediaViewerToolbar(
    strings: DesktopMediaViewerStrings,
    counter: String,
    singleItem: Boolean,
    isVideo: Boolean,
    alwaysOnTop: Boolean,
    exportBusy: Boolean,
    onAlwaysOnTop: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onGrid: () -> Unit,
    onZoomOut: () -> Unit,
    onZoomIn: () -> Unit,
    onOneToOne: () -> Unit,
    onRotate: () -> Unit,
    onSaveAs: () -> Unit,
    onCopy: () -> Unit,
    onPrint: () -> Unit,
    onOpenWithSystem: () -> Unit,
    onLocate: () -> Unit,
    canEdit: Boolean,
    editLabel: String,
    onEdit: () -> Unit,
    onContinueSearch: () -> Unit,
    showContinue: Boolean,
    continueLabel: String,
    extraMoreItems: List<Pair<String, () -> Unit>> = emptyList()
) {
    // Whether the "more" overflow menu is open
    val moreOpen = remember { mutableStateOf(false) }
    Surface(
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
    ) {
        // Arguments are positional and follow MediaViewerToolbarContent's parameter order, not
        // this function's, so reordering either list silently swaps same-typed callbacks or flags.
        MediaViewerToolbarContent(
            counter,
            onAlwaysOnTop,
            singleItem,
            onPrevious,
            onNext,
            onGrid,
            isVideo,
            onZoomOut,
            onZoomIn,
            onOneToOne,
            onRotate,
            onSaveAs,
            exportBusy,
            showContinue,
            onContinueSearch,
            alwaysOnTop,
            strings,
            moreOpen,
            onCopy,
            onPrint,
            onOpenWithSystem,
            onLocate,
            canEdit,
            onEdit,
            extraMoreItems,
            editLabel,
            continueLabel
        )
    }
}

fun applyViewerDisplayTransform(
    transform: MediaDisplayTransform,
    translate: (Float, Float) -> Unit,
    rotate: (Float) -> Unit,
    scale: (Float) -> Unit
) {
    // Move the origin to the canvas centre plus the pan offset, then rotate and scale around it
    translate(
        transform.canvasW / 2f + transform.panX,
        transform.canvasH / 2f + transform.panY
    )
    // Rotation and scale pivot at Offset.Zero, which is already the translated centre, so the
    // image turns and zooms about its own middle.
    rotate(transform.rotationDegrees.toFloat())
    scale(transform.scale)
}

fun DrawScope.drawViewerDecodedImage(
    bitmap: ImageBitmap,
    transform: MediaDisplayTransform
) {
    // The size is captured and the canvas saved so the finally block restores both, even if
    // drawing throws.
    val previousSize = drawContext.size
    drawContext.canvas.save()
    try {
        val drawTransform = drawContext.transform
        // Order matters: translate first so panning stays in screen pixels rather than rotated or
        // scaled units. Example: an 800x600 canvas with pan (10, -20) puts the origin at (410,
        // 280).
        applyViewerDisplayTransform(
            transform,
            { x, y -> drawTransform.translate(x, y) },
            { degrees -> drawTransform.rotate(degrees, Offset.Zero) },
            { value -> drawTransform.scale(value, value, Offset.Zero) }
        )
        // Draw the image centred on the transformed origin
        drawImage(
            image = bitmap,
            topLeft = Offset(
                x = -transform.imageW / 2f,
                y = -transform.imageH / 2f
            )
        )
    } finally {
        drawContext.canvas.restore()
        drawContext.size = previousSize
    }
}
