/*
 * Shows a chat's media in a separate desktop window and routes every user action to
 * DesktopChatState. DesktopMediaViewerWindow reads state.mediaViewer, works out the media kind,
 * the ordered list, the counter values and a window-level key handler, then opens a Compose
 * Window. Inside it, DesktopMediaViewerWindowBody and DesktopMediaViewerPane stack the toolbar,
 * the notices, the image or video canvas behind a context menu, the optional thumbnail grid and
 * the image tools layer. The image canvas decodes the current item and its neighbours in a
 * LaunchedEffect and stops once the viewer session number changes or the viewer closes. It draws
 * the cached bitmap through a MediaDisplayTransform: translate to the canvas centre plus pan, then
 * rotate, then scale. Apart from the overflow menu flag, the composables keep no state of their
 * own; they read MediaViewerUi and call state methods.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.clickable
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import java.awt.Frame
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.ui.graphics.drawscope.DrawTransform
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.IntSize
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.TextButton
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.graphics.toAwtImage
import java.awt.RenderingHints
import java.awt.image.BufferedImage

@Composable
fun DesktopMediaViewerWindow(state: DesktopChatState) {
    // The snapshot taken here feeds the labels and the body; the remembered key handler below
    // reads state.mediaViewer again at event time instead.
    val ui = state.mediaViewer
    // Returning before the Window is composed takes the window out of composition, which closes
    // it. The image editor window further down is also skipped in that case.
    if (!ui.open) return
    val strings = desktopMediaViewerStrings(state.accountPreferences?.uiLanguage)
    val editorStrings = desktopImageEditorStrings(state.accountPreferences?.uiLanguage)
    val chat = state.selectedChat
    // With no current item nothing is composed at all, including the image editor window.
    val current = ui.current ?: return
    val mediaKind = conversationMediaKind(current)
    val isVideo = mediaKind == "video"
    val isSticker = current.media?.type == "sticker"
    // A sticker counts as an image, and so does a media type of "image" even when
    // conversationMediaKind says otherwise.
    val isImage = mediaKind == "image" || isSticker || current.media?.type == "image"
    // In single-item mode the list holds only the current message, so stepping, the grid and the
    // counter all act on one entry.
    val orderedMedia = if (ui.singleItem) listOf(current) else conversationMediaMessages(ui.store)
    // indexOfFirst gives -1 when the current message is not in the list; coercing it to 0 makes
    // the counter read 1 instead of 0.
    val currentIndex = orderedMedia.indexOfFirst { it.messageId == current.messageId }.coerceAtLeast(0)
    // The total is kept at least 1, so an empty gallery list still gives counter(1, 1) rather than
    // a count of zero.
    val mediaTotal = if (ui.singleItem) 1 else orderedMedia.size.coerceAtLeast(1)
    // Every kind other than video gets the image label, so the else branch matches the image
    // branch.
    val kindLabel = when {
        isVideo -> strings.video
        isImage -> strings.image
        else -> strings.image
    }
    // Example: a chat titled "Team" showing a video gives "Team · Video". Without a selected chat
    // the title starts with " · ".
    val windowTitle = "${chat?.displayTitle().orEmpty()} · $kindLabel"
    // The platform flag is passed, together with both the Ctrl and Meta states, to
    // shortcutModifierDown and mapMediaViewerKey.
    val macOs = System.getProperty("os.name").lowercase(Locale.US).contains("mac")
    val imageToolsStrings = desktopImageToolsStrings(state.accountPreferences?.uiLanguage)
    val imageToolMenuItems = imageToolsMenuItems(state, current, chat, imageToolsStrings)
    val windowState = rememberWindowState()

    // Closing first asks mediaEditorRequestClose, and the viewer closes only when that returns
    // true. The window close button and the Close key action both go through this lambda.
    val requestClose: () -> Unit = remember(state) {
        {
            if (state.mediaEditorRequestClose()) state.closeMediaViewer()
        }
    }
    // The lambda is remembered across recompositions, so it must read state.mediaViewer live; the
    // ui value captured above would go stale.
    val handleKey: (KeyEvent) -> Boolean = remember(macOs, state) {
        { keyEvent ->
            if (keyEvent.type != KeyEventType.KeyDown) {
                // Key-up and other event types return false, so they are not consumed here.
                false
            } else {
                // Each physical key is translated to a MediaViewerLogicalKey before mapping; any
                // unlisted key becomes Other.
                val logicalKey = when (keyEvent.key) {
                    Key.DirectionLeft -> MediaViewerLogicalKey.Left
                    Key.DirectionRight -> MediaViewerLogicalKey.Right
                    Key.Escape -> MediaViewerLogicalKey.Escape
                    Key.Plus -> MediaViewerLogicalKey.Plus
                    Key.Equals -> MediaViewerLogicalKey.Equals
                    Key.Minus -> MediaViewerLogicalKey.Minus
                    Key.Zero -> MediaViewerLogicalKey.Zero
                    Key.C -> MediaViewerLogicalKey.C
                    Key.S -> MediaViewerLogicalKey.S
                    Key.P -> MediaViewerLogicalKey.P
                    else -> MediaViewerLogicalKey.Other
                }
                // A null action means the key or modifier combination has no binding, and the
                // event is left unconsumed.
                val action = mapMediaViewerKey(
                    logicalKey,
                    shortcutModifierDown(macOs, keyEvent.isCtrlPressed, keyEvent.isMetaPressed),
                    macOs,
                )
                // When the image tools claim this action, the handler returns false so the event
                // travels on to the tools' own controls.
                if (imageToolsTakesViewerKey(state.mediaViewer, action)) {
                    false
                } else {
                    // Every matched action runs its state method and returns true, which stops
                    // further handling of the key.
                    when (action) {
                        null -> false
                        MediaViewerKeyAction.Close -> { requestClose(); true }
                        MediaViewerKeyAction.StepOlder -> { state.mediaViewerStepOlder(); true }
                        MediaViewerKeyAction.StepNewer -> { state.mediaViewerStepNewer(); true }
                        MediaViewerKeyAction.ZoomIn -> { state.mediaViewerZoomIn(); true }
                        MediaViewerKeyAction.ZoomOut -> { state.mediaViewerZoomOut(); true }
                        MediaViewerKeyAction.Fit -> { state.mediaViewerFit(); true }
                        MediaViewerKeyAction.Copy -> { state.mediaViewerCopy(); true }
                        MediaViewerKeyAction.SaveAs -> { state.mediaViewerSaveAs(); true }
                        MediaViewerKeyAction.Print -> { state.mediaViewerPrint(); true }
                    }
                }
            }
        }
    }

    // Window-level preview handling sees key events before the content inside the window does.
    Window(
        onCloseRequest = requestClose,
        state = windowState,
        title = windowTitle,
        onPreviewKeyEvent = handleKey,
    ) {
        DesktopMediaViewerWindowBody(state, strings, isVideo, imageToolMenuItems,
            editorStrings, ui, currentIndex, mediaTotal,
            current, orderedMedia)
    }
    // The editor window is composed next to the viewer window, not inside it, so it is a separate
    // top-level window.
    DesktopImageEditorWindow(state)
}

private val MediaViewerDeepDarkSurface = Color(0xFF0A0A0A)

/**
 * Enables or disables the zoom buttons and holds the percentage text.
 */
private data class MediaViewerZoomMetrics(
    val canZoomIn: Boolean,
    val canZoomOut: Boolean,
    val label: String,
)

/**
 * Video gets both buttons off and an empty label. When the image or canvas size is not yet known,
 * or the fit scale is not positive, both buttons stay on and the label is a dash.
 */
private fun mediaViewerZoomMetrics(ui: MediaViewerUi): MediaViewerZoomMetrics {
    val isVideo = ui.current?.let(::conversationMediaKind) == "video"
    if (isVideo) {
        return MediaViewerZoomMetrics(canZoomIn = false, canZoomOut = false, label = "")
    }
    // The image and canvas sizes must all be positive before a fit scale can be computed.
    val sizesKnown = ui.imageW > 0 && ui.imageH > 0 &&
        ui.canvasW > 0f && ui.canvasH > 0f
    if (!sizesKnown) {
        return MediaViewerZoomMetrics(canZoomIn = true, canZoomOut = true, label = "—")
    }
    val fit = fitScale(
        ui.imageW,
        ui.imageH,
        ui.canvasW,
        ui.canvasH,
        ui.rotation,
    )
    if (fit <= 0f) {
        return MediaViewerZoomMetrics(canZoomIn = true, canZoomOut = true, label = "—")
    }
    // The scale on screen is the fit scale in Fit mode, else the zoom; 0.75 gives a label of 75%.
    val effectiveScale = if (ui.zoomIsFit) fit else ui.zoom
    // The 0.001 margin treats a scale clamped to exactly the maximum or minimum as the limit
    // despite float rounding. Example: a zoom equal to MEDIA_VIEWER_ZOOM_MAX turns canZoomIn off.
    val percent = (effectiveScale * 100f).roundToInt()
    return MediaViewerZoomMetrics(
        canZoomIn = effectiveScale < MEDIA_VIEWER_ZOOM_MAX - 0.001f,
        canZoomOut = effectiveScale > MEDIA_VIEWER_ZOOM_MIN + 0.001f,
        label = "$percent%",
    )
}

/**
 * Limits a pan offset on one axis so the image edge cannot pull away from the viewport edge.
 * Example: displayed 1000, viewport 600 gives a limit of 200, and an offset of 300 becomes 200. An
 * image narrower than the viewport gives a limit of 0, which keeps it centred.
 */
private fun mediaViewerAxisOffset(offset: Float, displayed: Float, viewport: Float): Float {
    val maxX = ((displayed - viewport) / 2f).coerceAtLeast(0f)
    return offset.coerceIn(-maxX, maxX)
}

/**
 * Decodes a sparse tile of [imageBitmap] on [Dispatchers.IO].
 */
private suspend fun decodeViewportTile(
    imageBitmap: ImageBitmap?,
    displayImageWidth: Int,
    displayImageHeight: Int,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
): ImageBitmap? {
    // A null bitmap returns null before any IO work starts.
    imageBitmap ?: return null
    // Width and height are kept at least 1, so the tile BufferedImage always gets positive
    // dimensions even when right ≤ left.
    val tileWidth = (right - left).coerceAtLeast(1)
    val tileHeight = (bottom - top).coerceAtLeast(1)
    // The AWT conversion and the scaling both run on the IO dispatcher. A null result from the
    // decoder stays null, and any other result is converted back to a Compose bitmap.
    return withContext(Dispatchers.IO) {
        decodeSparseViewportTileBitmap(
            imageBitmap.toAwtImage(),
            displayImageWidth,
            displayImageHeight,
            left,
            top,
            tileWidth,
            tileHeight,
        )?.toComposeImageBitmap()
    }
}

/**
 * The region of [image] that lies under the tile at ([left], [top]) of size [tileWidth]×[tileHeight]
 * in display coordinates, where the whole image is displayed at [displayImageWidth]×
 * [displayImageHeight]; drawn at the tile's size. Null when the display size is empty.
 */
private fun decodeSparseViewportTileBitmap(
    image: BufferedImage,
    displayImageWidth: Int,
    displayImageHeight: Int,
    left: Int,
    top: Int,
    tileWidth: Int,
    tileHeight: Int,
): BufferedImage? {
    if (displayImageWidth <= 0 || displayImageHeight <= 0) return null
    // Display coordinates map to source pixels by the ratio of the two sizes.
    val scaleX = image.width.toDouble() / displayImageWidth
    val scaleY = image.height.toDouble() / displayImageHeight
    // ARGB keeps any transparency of the source inside the tile.
    val tile = BufferedImage(tileWidth, tileHeight, BufferedImage.TYPE_INT_ARGB)
    val graphics = tile.createGraphics()
    try {
        // Bilinear interpolation smooths the source region as it is scaled to the tile's size.
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // The first rectangle is the destination, the second the source. toInt truncates source
        // edges toward zero, so a fractional edge can lose up to one source pixel.
        graphics.drawImage(
            image,
            0, 0, tileWidth, tileHeight,
            (left * scaleX).toInt(), (top * scaleY).toInt(),
            ((left + tileWidth) * scaleX).toInt(), ((top + tileHeight) * scaleY).toInt(),
            null,
        )
    } finally {
        // Disposing in finally releases the Graphics2D even if drawImage throws.
        graphics.dispose()
    }
    return tile
}

/**
 * Owns the overflow menu flag and passes it down, so each menu item can close the menu after it
 * runs. The arguments go to MediaViewerToolbarContent by position and many are same-typed lambdas,
 * so reordering either parameter list quietly swaps actions.
 */
@Composable
private fun MediaViewerToolbar(
    strings: DesktopMediaViewerStrings,
    counter: String,
    singleItem: Boolean,
    isVideo: Boolean,
    alwaysOnTop: Boolean,
    exportActive: Boolean,
    onToggleAlwaysOnTop: () -> Unit,
    onStepOlder: () -> Unit,
    onStepNewer: () -> Unit,
    onToggleGrid: () -> Unit,
    onZoomOut: () -> Unit,
    onZoomIn: () -> Unit,
    onOneToOne: () -> Unit,
    onRotate: () -> Unit,
    onSaveAs: () -> Unit,
    onCopy: () -> Unit,
    onPrint: () -> Unit,
    onOpenSystem: () -> Unit,
    onLocate: () -> Unit,
    canEdit: Boolean,
    editLabel: String,
    onEdit: () -> Unit,
    onContinueSearch: () -> Unit,
    showContinue: Boolean,
    continueLabel: String,
    imageToolItems: List<Pair<String, () -> Unit>> = emptyList()
) {
    // Whether the "more" overflow menu is open
    val moreOpen = remember { mutableStateOf(false) }
    // The slight transparency lets the dark content behind show through.
    Surface(
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
    ) {
        MediaViewerToolbarContent(
            counter,
            onToggleAlwaysOnTop,
            singleItem,
            onStepOlder,
            onStepNewer,
            onToggleGrid,
            isVideo,
            onZoomOut,
            onZoomIn,
            onOneToOne,
            onRotate,
            onSaveAs,
            exportActive,
            showContinue,
            onContinueSearch,
            alwaysOnTop,
            strings,
            moreOpen,
            onCopy,
            onPrint,
            onOpenSystem,
            onLocate,
            canEdit,
            onEdit,
            imageToolItems,
            editLabel,
            continueLabel
        )
    }
}

/**
 * The toolbar row: the counter, always on top, stepping and the grid (gallery only), zoom, 1:1 and
 * rotate (images only), Save as, the ⋮ menu and, when offered, the continue-search button.
 */
@Composable
private fun MediaViewerToolbarContent(
    counter: String,
    onAlwaysOnTop: () -> Unit,
    singleItem: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onGrid: () -> Unit,
    isVideo: Boolean,
    onZoomOut: () -> Unit,
    onZoomIn: () -> Unit,
    onOneToOne: () -> Unit,
    onRotate: () -> Unit,
    onSaveAs: () -> Unit,
    exportBusy: Boolean,
    showContinue: Boolean,
    onContinueSearch: () -> Unit,
    alwaysOnTop: Boolean,
    strings: DesktopMediaViewerStrings,
    moreOpen: MutableState<Boolean>,
    onCopy: () -> Unit,
    onPrint: () -> Unit,
    onOpenWithSystem: () -> Unit,
    onLocate: () -> Unit,
    canEdit: Boolean,
    onEdit: () -> Unit,
    extraMoreItems: List<Pair<String, () -> Unit>>,
    editLabel: String,
    continueLabel: String,
) {
    // Horizontal scrolling keeps every button reachable in a narrow window.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The counter text comes in ready-made from strings.counter, with a one-based index.
        Text(counter, modifier = Modifier.padding(horizontal = 8.dp))
        // The label gets a trailing "*" while always-on-top is on.
        TextButton(onClick = onAlwaysOnTop) { AlwaysOnTopLabel(alwaysOnTop, strings) }
        // A single item has nothing to step to and no grid.
        if (!singleItem) {
            TextButton(onClick = onPrevious) { PreviousLabel(strings) }
            TextButton(onClick = onNext) { NextLabel(strings) }
            TextButton(onClick = onGrid) { GridLabel(strings) }
        }
        if (!isVideo) {
            TextButton(onClick = onZoomOut) { ZoomOutLabel(strings) }
            TextButton(onClick = onZoomIn) { mediaViewerToolbarLabel(strings.zoomIn) }
            TextButton(onClick = onOneToOne) { mediaViewerToolbarLabel(strings.oneToOne) }
            TextButton(onClick = onRotate) { mediaViewerToolbarLabel(strings.rotate) }
        }
        // Disabled while an export runs, so a second save cannot start on top of it.
        TextButton(onClick = onSaveAs, enabled = !exportBusy) { mediaViewerToolbarLabel(strings.saveAs) }
        Box {
            // Opening only sets the shared flag. DropdownMenu reads the same flag, and dismissing
            // outside the menu resets it.
            TextButton(onClick = { moreOpen.value = true }) { mediaViewerMoreLabel(strings) }
            DropdownMenu(expanded = moreOpen.value, onDismissRequest = { moreOpen.value = false }) {
                MediaViewerMoreMenuItems(
                    isVideo, onCopy, onPrint, onOpenWithSystem, onLocate, canEdit, onEdit,
                    exportBusy, extraMoreItems, strings, moreOpen, editLabel,
                )
            }
        }
        // The continue button shows only when the caller allows it, and its text depends on the
        // fetch status.
        if (showContinue) {
            TextButton(onClick = onContinueSearch) { mediaViewerToolbarLabel(continueLabel) }
        }
    }
}

/**
 * Steps are applied in the order translate, rotate, scale, so the image turns and scales around
 * its own centre while the pan moves that centre. Example: an 800×600 canvas with pan (50, 0) puts
 * the origin at (450, 300). Callers supply the three steps as callbacks.
 */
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
    // The rotation is converted to Float degrees.
    rotate(transform.rotationDegrees.toFloat())
    scale(transform.scale)
}

/**
 * Saves the canvas, applies the display transform, draws the bitmap and restores everything.
 * Drawing stays centred only when transform.imageW and imageH match the bitmap's pixel size, since
 * drawImage draws at that size.
 */
fun DrawScope.drawViewerDecodedImage(
    bitmap: ImageBitmap,
    transform: MediaDisplayTransform
) {
    // The draw size is saved here and put back in finally, so the caller's DrawScope is unchanged
    // even if drawing throws.
    val previousSize = drawContext.size
    drawContext.canvas.save()
    try {
        val drawTransform = drawContext.transform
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
        // Restore pairs with the save above and undoes the translate, rotate and scale.
        drawContext.canvas.restore()
        drawContext.size = previousSize
    }
}

/**
 * Holds the decode loop and the pointer handling for images. It draws from
 * state.mediaViewerDecodeCache and shows a spinner or a notice until a decoded bitmap and a known
 * image width exist.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MediaViewerImageCanvas(state: DesktopChatState, density: Float) {
    val viewer = state.mediaViewer
    val item = viewer.current
    val pref = state.accountPreferences
    val strings = desktopMediaViewerStrings(pref?.uiLanguage)

    // Decodes the shown image and its neighbours that are not cached yet.
    LaunchedEffect(item?.messageId, viewer.sessionNumber, viewer.open) {
        // A change to any of these keys cancels the running loop and starts a new one.
        if (!viewer.open || item == null) return@LaunchedEffect
        // The session is captured so that results arriving after the viewer moved to another
        // session are dropped.
        val session = viewer.sessionNumber
        val config = state.authConfig
        // The live state.mediaViewer is read here rather than the viewer snapshot from
        // composition.
        val orderedIds = if (state.mediaViewer.singleItem) {
            listOf(item.messageId)
        } else {
            conversationMediaMessages(state.mediaViewer.store).map { it.messageId }
        }
        val neighborIds = decodeNeighborIds(item.messageId, orderedIds)
        state.retainViewerDecodeNeighbors()
        for (messageId in neighborIds) {
            // Images already in the cache are not decoded again; the shown one takes its size from
            // the cached decode, since stepping to it cleared the size.
            val cached = state.mediaViewerDecodeCache.get(messageId)
            if (cached != null) {
                if (messageId == item.messageId) state.noteDecodedViewerImage(cached)
                continue
            }
            // A neighbour that is no longer in the store is skipped without decoding.
            val message = when {
                messageId == item.messageId -> item
                else -> {
                    state.mediaViewer.store.byId[messageId]?.message ?: continue
                }
            }
            // Decoding runs on the IO dispatcher. The checks below run after it returns, because
            // the viewer may have changed meanwhile.
            val decoded = withContext(Dispatchers.IO) {
                loadDecodedViewerImage(config, message, messageId)
            }
            // A closed viewer or a new session ends the whole loop, so a stale result is never
            // recorded.
            if (state.mediaViewer.sessionNumber != session || !state.mediaViewer.open) return@LaunchedEffect
            if (decoded == null) {
                // Only a failure of the item still on screen sets CannotDisplay; failed neighbours
                // are skipped silently.
                if (messageId == item.messageId && state.mediaViewer.current?.messageId == messageId) {
                    state.mediaViewer = state.mediaViewer.copy(notice = MediaViewerNotice.CannotDisplay)
                }
                continue
            }
            state.noteDecodedViewerImage(decoded)
        }
    }

    // All input handling is attached to this box, so pointer events anywhere in the image area
    // reach the state methods.
    Box(
        modifier = Modifier
            .fillMaxSize()
            // A zoomed image stays inside its area instead of painting over the toolbar.
            .clipToBounds()
            .onSizeChanged { state.mediaViewerImageCanvasReportSize(it) }
            .onPointerEvent(PointerEventType.Scroll) { state.mediaViewerImageCanvasPointer(density, this, it) }
            .pointerInput(Unit) {
                // Both gesture handlers are keyed on Unit, so they keep running across
                // recompositions and call state methods that read current state.
                detectTapGestures(onDoubleTap = { state.mediaViewerToggleFitOrOneToOne(density) })
            }
            .pointerInput(Unit) {
                // Each drag delta goes straight to the pan, and the change value is not consumed.
                detectDragGestures { _, drag ->
                    state.mediaViewerApplyPanDelta(drag.x, drag.y)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The cache is read during composition, so the bitmap drawn is whatever the decode loop
        // has stored for the current message.
        val decoded = item?.messageId?.let { state.mediaViewerDecodeCache.get(it) }
        val imageBitmap = decoded?.bitmap
        // An image width of 0 means no decode has been recorded for the current item yet, so the
        // spinner shows even if a cached bitmap exists.
        if (imageBitmap != null && decoded != null && viewer.imageW > 0) {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("media-viewer-image-canvas"),
            ) {
                state.mediaViewerImageCanvasDraw(decoded, imageBitmap, density, this)
            }
        } else {
            // Only CannotDisplay replaces the spinner; every other notice value keeps it spinning.
            when (viewer.notice) {
                MediaViewerNotice.CannotDisplay ->
                    Text(strings.cannotDisplay, color = Color.White)
                else -> CircularProgressIndicator()
            }
        }
    }
}

@Composable
private fun MediaViewerVideoCanvas(message: ChatMessage, state: DesktopChatState) {
    val config = state.authConfig
    // Without an auth config the click does nothing, and the box is also made not clickable.
    val onClick = remember(config, state, message) {
        {
            if (config != null) state.scope.launchPlay(config, message, state)
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(enabled = config != null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text("▶", color = Color.White, style = MaterialTheme.typography.displayLarge)
    }
}

// Opens the video in the desktop player; any failure is shown as a CannotPlay notice.
private fun CoroutineScope.launchPlay(
    config: AuthConfig,
    message: ChatMessage,
    state: DesktopChatState,
) {
    launch {
        // runCatching turns any exception from the player into false, so an exception and a
        // refused open give the same notice.
        val opened = runCatching {
            DesktopVideoPlayer.open(
                config,
                message,
                VideoSaveContext(
                    state.selectedChat?.displayTitle().orEmpty(),
                    state.accountPreferences?.uiLanguage,
                ),
            )
        }.getOrDefault(false)
        // Only the notice is updated; the rest of the viewer state is copied unchanged.
        if (!opened) state.mediaViewer = state.mediaViewer.copy(notice = MediaViewerNotice.CannotPlay)
    }
}

@Composable
private fun MediaViewerGrid(
    messages: List<ChatMessage>,
    config: AuthConfig?,
    onSelect: (ChatMessage) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
    ) {
        MediaViewerGridContent(messages, config, onSelect)
    }
}

@Composable
private fun MediaViewerContent(
    isVideo: Boolean,
    current: ChatMessage,
    state: DesktopChatState,
    density: Float,
) {
    if (isVideo) {
        MediaViewerVideoCanvas(current, state)
    } else {
        MediaViewerImageCanvas(state, density)
    }
}

// Content of the media viewer window: the toolbar, the notices, the context menu
// actions, the optional thumbnail grid and the image tools layer.
@Composable
private fun DesktopMediaViewerPane(
    strings: DesktopMediaViewerStrings,
    current: ChatMessage,
    isVideo: Boolean,
    list: List<ChatMessage>,
    index: Int,
    count: Int,
    state: DesktopChatState,
    density: Float,
    ui: MediaViewerUi,
    editorStrings: DesktopImageEditorStrings,
    imageToolItems: List<Pair<String, () -> Unit>>,
) {
    // The black background stays visible around letterboxed images.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        MediaViewerToolbar(
            strings = strings,
            counter = strings.counter(index + 1, count),
            singleItem = ui.singleItem,
            isVideo = isVideo,
            alwaysOnTop = ui.alwaysOnTop,
            exportActive = ui.exportBusy,
            onToggleAlwaysOnTop = state::mediaViewerToggleAlwaysOnTop,
            onStepOlder = { state.mediaViewerStepOlder() },
            onStepNewer = { state.mediaViewerStepNewer() },
            onToggleGrid = { state.mediaViewerToggleGrid() },
            onZoomOut = state::mediaViewerZoomOut,
            onZoomIn = state::mediaViewerZoomIn,
            onOneToOne = { state.mediaViewerOneToOne(density) },
            onRotate = state::mediaViewerRotate,
            onSaveAs = state::mediaViewerSaveAs,
            onCopy = state::mediaViewerCopy,
            onPrint = PrintAction(state),
            onOpenSystem = state::mediaViewerOpenWithSystem,
            onLocate = state::mediaViewerLocateInChat,
            canEdit = state.mediaViewerCanEdit(),
            editLabel = editorStrings.edit,
            onEdit = OpenEditorAction(state),
            onContinueSearch = {
                when (ui.fetchStatus) {
                    OlderFetchStatus.PageLimitReached -> state.mediaViewerContinueSearch()
                    OlderFetchStatus.Failed,
                    OlderFetchStatus.CursorDidNotAdvance -> state.mediaViewerStepOlder()
                    else -> Unit
                }
            },
            showContinue = ui.fetchStatus == OlderFetchStatus.PageLimitReached ||
                ui.fetchStatus == OlderFetchStatus.Failed ||
                ui.fetchStatus == OlderFetchStatus.CursorDidNotAdvance,
            continueLabel = when (ui.fetchStatus) {
                OlderFetchStatus.PageLimitReached -> strings.continueSearch
                OlderFetchStatus.Failed -> strings.fetchFailed
                OlderFetchStatus.CursorDidNotAdvance -> strings.cursorDidNotAdvance
                else -> strings.continueSearch
            },
            imageToolItems = imageToolItems,
        )

        // A null notice text shows nothing. The viewer notice and the editor closed notice each
        // get their own line.
        mediaViewerNoticeText(ui.notice, state.accountPreferences?.uiLanguage)?.let { notice ->
            Text(notice, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = Color.White)
        }
        mediaEditorNoticeText(ui.editor.closedNotice, state.accountPreferences?.uiLanguage)?.let { notice ->
            Text(notice, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = Color.White)
        }

        // weight(1f) gives this box all the height left below the toolbar and the notices.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            val canEdit = state.mediaViewerCanEdit()
            // The list is rebuilt on each composition. Copy and print are left out for video, edit
            // appears only when editing is allowed, and image tool entries come last.
            val actions = buildList {
                if (!isVideo) add(ContextMenuItem(strings.copy) { state.mediaViewerCopy() })
                add(ContextMenuItem(strings.saveAs) { state.mediaViewerSaveAs() })
                if (!isVideo) add(ContextMenuItem(strings.print, PrintAction(state)))
                add(ContextMenuItem(strings.openWithSystem) { state.mediaViewerOpenWithSystem() })
                add(ContextMenuItem(strings.locateInChat) { state.mediaViewerLocateInChat() })
                if (canEdit) add(ContextMenuItem(editorStrings.edit, OpenEditorAction(state)))
                imageToolItems.forEach { (label, action) -> add(ContextMenuItem(label, action)) }
            }
            // The items lambda returns the list built in this composition.
            ContextMenuArea(items = { actions }) {
                MediaViewerContent(isVideo, current, state, density)
            }

            // Thumbnail grid.
            if (ui.showGrid && !ui.singleItem) {
                MediaViewerGrid(
                    messages = list,
                    config = state.authConfig,
                    onSelect = state::mediaViewerSelectFromGrid,
                )
            }

            // Composed last, the tools layer sits above both the content and the grid.
            ImageToolsLayer(state, density)
        }
    }
}

// Content of the media viewer window: keeps the window in sync with the viewer state
// and hosts the viewer content inside the material theme.
@Composable
private fun FrameWindowScope.DesktopMediaViewerWindowBody(
    state: DesktopChatState,
    strings: DesktopMediaViewerStrings,
    isVideo: Boolean,
    imageToolItems: List<Pair<String, () -> Unit>>,
    editorStrings: DesktopImageEditorStrings,
    ui: MediaViewerUi,
    index: Int,
    count: Int,
    current: ChatMessage,
    ordered: List<ChatMessage>,
) {
    // Runs once per window: the export dialogs are parented to this window.
    LaunchedEffect(window) {
        // Passes this window scope to the state for the export dialogs.
        setMediaViewerAwtWindow(state, this@DesktopMediaViewerWindowBody)
    }
    LaunchedEffect(ui.alwaysOnTop) {
        // runCatching swallows any failure while applying always-on-top to the window.
        runCatching { applyAlwaysOnTop(this@DesktopMediaViewerWindowBody, ui) }
    }
    // Pixels per dp; the canvas and the zoom actions use it to convert sizes.
    val density = LocalDensity.current.density
    MaterialTheme {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Branch order matters. Escape is consumed only while the extract panel is open.
                    // With a tool panel or the forward picker open, arrows are left unhandled so
                    // their controls get them instead of the viewer stepping.
                    when {
                        event.key == Key.Escape && ui.extractPanel.visible -> {
                            state.mediaViewerCloseExtractPanel()
                            true
                        }
                        (event.key == Key.DirectionLeft || event.key == Key.DirectionRight) &&
                            (ui.extractPanel.visible || ui.forwardPicker != null) -> false
                        // Each arrow resets to fit before stepping, so the next item opens at fit
                        // scale.
                        event.key == Key.DirectionLeft -> { state.mediaViewerFit(); state.mediaViewerStepOlder(); true }
                        event.key == Key.DirectionRight -> { state.mediaViewerFit(); state.mediaViewerStepNewer(); true }
                        else -> false
                    }
                },
            color = MaterialTheme.colorScheme.surfaceContainerLowest,
        ) {
            DesktopMediaViewerPane(
                strings = strings,
                index = index,
                count = count,
                ui = ui,
                isVideo = isVideo,
                state = state,
                density = density,
                editorStrings = editorStrings,
                imageToolItems = imageToolItems,
                list = ordered,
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

/**
 * Same behaviour as the helpers above, with the menu flag as the first parameter.
 */
private fun mediaViewerMenuItemClick(
    moreOpen: MutableState<Boolean>,
    onClick: () -> Unit,
) {
    moreOpen.value = false
    onClick()
}

/**
 * Plain text label used for toolbar buttons.
 */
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

/**
 * Text of the ⋮ button that opens the overflow menu.
 */
@Composable
private fun RowScope.mediaViewerMoreLabel(strings: DesktopMediaViewerStrings) {
    Text(strings.more)
}

/**
 * The ⋮ dropdown menu content for the viewer toolbar. Every item runs its action and then
 * closes the menu.
 */
@Composable
private fun ColumnScope.MediaViewerMoreMenuItems(
    isVideo: Boolean,
    onCopy: () -> Unit,
    onPrint: () -> Unit,
    onOpenWithSystem: () -> Unit,
    onLocate: () -> Unit,
    canEdit: Boolean,
    onEdit: () -> Unit,
    exportBusy: Boolean,
    extraMoreItems: List<Pair<String, () -> Unit>>,
    strings: DesktopMediaViewerStrings,
    moreOpen: MutableState<Boolean>,
    editLabel: String,
) {
    // Copy and print appear only for images.
    if (!isVideo) {
        DropdownMenuItem(
            text = { Text(strings.copy) },
            onClick = remember(onCopy) { { onCopy(); moreOpen.value = false } },
        )
        DropdownMenuItem(
            text = { Text(strings.print) },
            onClick = remember(onPrint) { { onPrint(); moreOpen.value = false } },
        )
    }
    DropdownMenuItem(
        text = { Text(strings.openWithSystem) },
        onClick = remember(onOpenWithSystem) { { onOpenWithSystem(); moreOpen.value = false } },
    )
    DropdownMenuItem(
        text = { Text(strings.locateInChat) },
        onClick = remember(onLocate) { { onLocate(); moreOpen.value = false } },
    )
    // Edit is offered only when editing is allowed, and stays disabled while an export runs.
    if (canEdit) {
        DropdownMenuItem(
            text = { Text(editLabel) },
            onClick = remember(onEdit) { { onEdit(); moreOpen.value = false } },
            enabled = !exportBusy,
        )
    }
    // Extra items come after the fixed ones in list order, and each closes the menu after its
    // action.
    extraMoreItems.forEach { (label, action) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = remember(action) { { action(); moreOpen.value = false } },
        )
    }
}

@Composable
private fun RowScope.AlwaysOnTopLabel(alwaysOnTop: Boolean, strings: DesktopMediaViewerStrings) {
    // The "*" marks always-on-top as active.
    Text(if (alwaysOnTop) "${strings.alwaysOnTop} *" else strings.alwaysOnTop)
}

@Composable
private fun RowScope.PreviousLabel(strings: DesktopMediaViewerStrings) {
    Text(strings.previous)
}

@Composable
private fun RowScope.NextLabel(strings: DesktopMediaViewerStrings) {
    Text(strings.next)
}

@Composable
private fun RowScope.GridLabel(strings: DesktopMediaViewerStrings) {
    Text(strings.grid)
}

@Composable
private fun RowScope.ZoomOutLabel(strings: DesktopMediaViewerStrings) {
    Text(strings.zoomOut)
}

/**
 * These helpers pivot at Offset.Zero, as the lambdas in drawViewerDecodedImage do, so rotation and
 * scaling happen around the already-translated origin.
 */
private fun DrawTransform.drawViewerDecodedImageTranslate(x: Float, y: Float) = translate(left = x, top = y)
private fun DrawTransform.drawViewerDecodedImageRotate(degrees: Float) = rotate(degrees = degrees, pivot = Offset.Zero)
private fun DrawTransform.drawViewerDecodedImageScale(scale: Float) = scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero)

/**
 * Reports the canvas size in pixels, as Floats, to the viewer state.
 */
private fun DesktopChatState.mediaViewerImageCanvasReportSize(size: IntSize) {
    mediaViewerReportCanvasSize(size.width.toFloat(), size.height.toFloat())
}

// Wheel up zooms in, wheel down zooms out, anchored at the pointer position.
private fun DesktopChatState.mediaViewerImageCanvasPointer(
    density: Float,
    scope: AwaitPointerEventScope,
    pointer: PointerEvent,
) {
    // Only the first pointer change is read, and an event without changes is ignored.
    val change = pointer.changes.firstOrNull() ?: return
    // Only vertical scroll counts; a purely horizontal or zero scroll changes nothing.
    val scroll = change.scrollDelta.y
    val position = change.position
    when {
        scroll < 0f -> {
            mediaViewerWheelZoom(position.x, position.y, true, density)
        }

        scroll > 0f -> {
            mediaViewerWheelZoom(position.x, position.y, false, density)
        }
    }
}

/**
 * Builds the transform from the viewer state, the decoded size, the canvas size in pixels and the
 * density, then draws with it.
 */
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
 * Grid cells are keyed by message ID, so they keep their identity when the list changes. Lazy
 * grids require unique keys, so a repeated ID fails.
 */
private fun messageKey(message: ChatMessage): Any = message.messageId

private fun LazyGridScope.mediaViewerGridItems(
    messages: List<ChatMessage>,
    config: AuthConfig?,
    onSelect: (ChatMessage) -> Unit,
) {
    // The cell count is the message count, and each cell reads its message by index.
    items(
        count = messages.size,
        key = { index -> messageKey(messages[index]) },
    ) { index ->
        MediaViewerGridCell(messages, config, onSelect, index)
    }
}

/**
 * Grid cell for the item at [index]; the index must be within [items], or the lookup throws.
 */
@Composable
private fun MediaViewerGridCell(
    items: List<ChatMessage>,
    config: AuthConfig?,
    onSelect: (ChatMessage) -> Unit,
    index: Int,
) {
    val item = items[index]
    if (config != null) {
        // The click lambda is remembered per item and callback, and is shared by the image and
        // video paths.
        val onClick = remember(onSelect, item) { { onSelect(item) } }
        // An image and a video cell both select the item.
        MediaThumbnail(
            message = item,
            authConfig = config,
            onOpen = onClick,
            onOpenVideo = onClick,
            modifier = Modifier.height(120.dp),
        )
    } else {
        // Without a config the media cannot be loaded, so only a clickable placeholder is shown.
        val onClick = remember(onSelect, item) { { onSelect(item) } }
        Box(
            modifier = Modifier
                .height(120.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the media type as text, or "media" when the message has none.
            Text(item.media?.type ?: "media")
        }
    }
}

@Composable
private fun MediaViewerGridContent(
    messages: List<ChatMessage>,
    config: AuthConfig?,
    onSelect: (ChatMessage) -> Unit,
) {
    // Adaptive columns fit as many 120 dp cells as the width allows, counting the 8 dp gaps.
    // Example: a 600 dp window minus 24 dp of padding leaves 576 dp, and (576 + 8) / (120 + 8)
    // gives 4 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 120.dp),
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        mediaViewerGridItems(messages, config, onSelect)
    }
}
