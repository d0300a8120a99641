/*
 * Shows an image editor in its own desktop window while a media editor session is open, and turns
 * gestures, wheel scrolls, key presses and button clicks into edit calls on DesktopChatState.
 * DesktopImageEditorWindow opens the window and handles undo and redo shortcuts.
 * ImageEditorWindowContent binds the AWT window to the state and hosts ImageEditorContent, which
 * keeps the tool, option, zoom, pan and in-progress gesture values in remembered MutableStates.
 * Each finished gesture becomes an EditOp passed to mediaEditorApply, and the history's ops then
 * drive a background preview render. Drawing and canvasToImage share one MediaDisplayTransform, so
 * strokes, rectangles and text anchors line up with the image on screen.
 */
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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import kotlin.math.abs
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState

// Hosts the image editor in its own window while the media viewer has an editor session open.
// Ctrl/Cmd+Z undoes, Ctrl/Cmd+Shift+Z and Ctrl/Cmd+Y redo.
@Composable
fun DesktopImageEditorWindow(state: DesktopChatState) {
    // Returning early removes the Window from composition, so the editor window closes as soon as
    // the viewer closes or its editor session becomes null.
    if (!state.mediaViewer.open) return
    val editor = state.mediaViewer.editor.session ?: return
    // A null preferences object or language is passed through as is, and desktopImageEditorStrings
    // picks the labels from that value.
    val strings = desktopImageEditorStrings(state.accountPreferences?.uiLanguage)
    // The platform is detected once per composition from the os.name property, lowercased with
    // Locale.US so the check does not depend on the default locale.
    val macOs = System.getProperty("os.name").lowercase(Locale.US).contains("mac")
    // Closing the window goes through mediaEditorRequestClose instead of leaving composition
    // directly, so the state decides whether and when the session ends.
    Window(
        title = strings.title,
        state = rememberWindowState(size = DpSize(1000.dp, 760.dp)),
        onCloseRequest = remember(state) { { state.mediaEditorRequestClose() } },
        onPreviewKeyEvent = remember(macOs, state) {
            { event: KeyEvent ->
                if (event.type != KeyEventType.KeyDown) {
                    // Only key-down events are handled; returning false for key-up and other event
                    // types lets them reach the focused content unchanged.
                    false
                } else {
                    // shortcutModifierDown receives the platform flag and both Ctrl and Meta
                    // states, so the same handler serves Ctrl-based and Cmd-based shortcuts.
                    val shortcutDown = shortcutModifierDown(macOs, event.isCtrlPressed, event.isMetaPressed)
                    when {
                        // This branch must come before the plain Z branch: Shift+Z also satisfies
                        // the next condition, so swapping them would turn redo into undo.
                        shortcutDown && event.key == Key.Z && event.isShiftPressed -> {
                            state.mediaEditorRedo()
                            // Returning true consumes the event so the text field or other content
                            // does not also receive the shortcut.
                            true
                        }
                        shortcutDown && event.key == Key.Z -> {
                            state.mediaEditorUndo()
                            true
                        }
                        // Y gives a second redo shortcut and needs no Shift check because no other
                        // branch uses Y.
                        shortcutDown && event.key == Key.Y -> {
                            state.mediaEditorRedo()
                            true
                        }
                        else -> false
                    }
                }
            }
        }
    ) {
        // window here is the AWT window of this Window's scope; it is handed down so the state can
        // reference the native window while the editor is shown.
        ImageEditorWindowContent(
            state = state,
            editor = editor,
            strings = strings,
            window = window
        )
    }
}

/**
 * Opt-in is needed for onPointerEvent, which the wheel zoom handler below uses.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun ImageEditorContent(
    state: DesktopChatState,
    editor: MediaImageEditorUi,
    strings: DesktopImageEditorStrings,
) {
    // All of these states are remembered per composition, so tool, options, zoom and pan reset
    // when this content leaves composition and comes back.
    val tool = remember { mutableStateOf(EditorTool.Brush) }
    // Colour, brush, text and mosaic selections are indexes into the EDITOR_ arrays read below, so
    // each must stay within its array's bounds.
    val colorIndex = remember { mutableStateOf(2) }
    val brushIndex = remember { mutableStateOf(1) }
    val textIndex = remember { mutableStateOf(2) }
    val mosaicIndex = remember { mutableStateOf(1) }
    val cropKeepRatio = remember { mutableStateOf(false) }
    // zoom is only read by the transform when fitZoom is false; while fitZoom is true the
    // transform chooses the fitted scale itself.
    val zoom = remember { mutableStateOf(1f) }
    val fitZoom = remember { mutableStateOf(true) }
    val panX = remember { mutableStateOf(0f) }
    val panY = remember { mutableStateOf(0f) }
    // The canvas size starts at 1 by 1 instead of zero, so the transform has a non-zero area
    // before onSizeChanged reports the real size.
    val canvasSize = remember { mutableStateOf(Size(1f, 1f)) }
    // dragStart and rectEnd hold raw canvas offsets of the current drag; points holds the brush
    // stroke already converted to image coordinates.
    val dragStart = remember { mutableStateOf<Offset?>(null) }
    val rectEnd = remember { mutableStateOf<Offset?>(null) }
    val points = remember { mutableStateOf<List<EditPoint>>(emptyList()) }
    // A non-null textAnchor opens the text dialog, and setting it back to null closes it.
    val textAnchor = remember { mutableStateOf<EditPoint?>(null) }
    val textInput = remember { mutableStateOf("") }
    // The preview stays null only until the first render finishes; after that, a new render
    // replaces the old bitmap only when it completes.
    val preview = remember { mutableStateOf<ImageBitmap?>(null) }

    val ops = editor.history.ops
    // Keying on editorId and ops restarts the effect whenever a new session starts or an op is
    // applied, undone or redone, and cancels any render still running for the previous keys.
    LaunchedEffect(editor.editorId, ops) {
        // Rendering runs on Dispatchers.Default so decoding and applying ops does not block the UI
        // thread; the result is written back to preview on the effect's context.
        preview.value = withContext(Dispatchers.Default) {
            ImageEditorPreviewRender(editor, ops).render()
        }
    }

    // currentSize is the edited image's size after ops such as crop and rotate, so the transform
    // and all hit tests follow the edited image, not the original file.
    val size = editor.currentSize
    val density = LocalDensity.current.density
    // The transform maps image coordinates to canvas pixels from the image size, canvas size,
    // zoom, pan, density and fit flag; the same object is used for drawing and for canvasToImage.
    val transform = mediaDisplayTransform(
        size.width,
        size.height,
        canvasSize.value.width,
        canvasSize.value.height,
        zoom.value,
        panX.value,
        panY.value,
        0,
        density,
        fitZoom.value,
    )
    // Gesture lambdas in pointerInput are only restarted when tool, editorId or enabled change, so
    // they read transform, size, width, colour, ratio and block size through these updated states
    // to see the values of the latest composition.
    val latestTransform = rememberUpdatedState(transform)
    val latestSize = rememberUpdatedState(size)
    val inkColor = EDITOR_COLORS[colorIndex.value]
    // The brush width comes from the image size and the selected factor, so it is measured in
    // image units and is later multiplied by transform.scale for on-screen drawing.
    val width = editorSizeFor(
        size,
        EDITOR_BRUSH_WIDTH_FACTORS[brushIndex.value],
        2f,
    )
    val latestWidth = rememberUpdatedState(width)
    val latestColor = rememberUpdatedState(inkColor)
    val latestKeepRatio = rememberUpdatedState(cropKeepRatio.value)
    // The mosaic block size is rounded to a whole number because EditOp.Mosaic takes it as an Int.
    val latestBlockSize = rememberUpdatedState(
        editorSizeFor(size, EDITOR_MOSAIC_BLOCK_FACTORS[mosaicIndex.value], 4f).roundToInt(),
    )
    // While the editor is busy, tools, gestures and most buttons are disabled; only Cancel in the
    // action bar stays usable.
    val enabled = !editor.busy
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF202124)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(color = MaterialTheme.colorScheme.surface) {
            // The toolbar gets the MutableStates themselves rather than their values, so its
            // buttons write directly into the states this content reads.
            EditorToolbarContent(strings, enabled, state, editor, tool, colorIndex, brushIndex, textIndex, mosaicIndex, cropKeepRatio)
        }

        // mediaEditorNoticeText turns the editor's notice into localized text; a null result shows
        // no notice row.
        mediaEditorNoticeText(editor.notice, state.accountPreferences?.uiLanguage)?.let { notice ->
            Text(
                text = notice,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = Color.White,
            )
        }

        // The box takes all height left between the bars, clips drawing to its bounds, and reports
        // its pixel size into canvasSize, which feeds the transform on the next composition.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).clipToBounds().onSizeChanged { canvasSize.value = Size(it.width.toFloat(), it.height.toFloat()) }
                .onPointerEvent(PointerEventType.Scroll) { event ->
                    // Wheel zoom starts from the fitted scale the first time it is used.
                    val scrollY = event.changes.firstOrNull()?.scrollDelta?.y ?: return@onPointerEvent
                    // Horizontal-only scrolls have a zero y delta and are ignored here.
                    if (scrollY == 0f) return@onPointerEvent
                    if (fitZoom.value) {
                        // Copying the fitted scale into zoom before leaving fit mode keeps the
                        // first wheel step relative to what is on screen, instead of jumping to
                        // the stored zoom value.
                        zoom.value = latestTransform.value.scale
                        fitZoom.value = false
                    }
                    // Each notch multiplies or divides by 1.1, so from a scale of 2.0 scrolling up
                    // gives 2.2 and scrolling down gives about 1.82; the zoom is changed around
                    // the transform's own origin, not the pointer.
                    zoom.value = if (scrollY < 0f) zoom.value * 1.1f else zoom.value / 1.1f
                }
                .pointerInput(tool.value, editor.editorId, enabled) {
                    // With editing disabled the block finishes without detecting gestures; because
                    // enabled is a key, detection starts again once the editor is no longer busy.
                    if (!enabled) return@pointerInput
                    // The Text tool uses taps only; drags are not detected while it is selected.
                    if (tool.value == EditorTool.Text) {
                        // A tap inside the image opens the text prompt at that image point.
                        detectTapGestures(onTap = { offset ->
                            val p = canvasToImage(EditPoint(offset.x, offset.y), latestTransform.value)
                            val imageSize = latestSize.value
                            if (p.x >= 0f && p.y >= 0f && p.x < imageSize.width && p.y < imageSize.height) {
                                // The bounds check is strict on the far edges, so for an 800 by
                                // 600 image a tap mapping to x 800 is outside and opens nothing.
                                textAnchor.value = p
                                // Clearing the input makes each tap start the dialog with an empty
                                // field.
                                textInput.value = ""
                            }
                        })
                        return@pointerInput
                    }
                    // onDragStart, onDrag and onDragEnd share dragStart, rectEnd and points, so a
                    // gesture's result is only known at onDragEnd, where the op is built and the
                    // live state is cleared.
                    detectDragGestures(
                        onDragStart = { offset ->
                            dragStart.value = offset
                            rectEnd.value = offset
                            if (tool.value == EditorTool.Brush) {
                                // The brush stroke starts with the first touch point in image
                                // coordinates, so even a short drag gives a stroke with one point.
                                points.value = listOf(canvasToImage(EditPoint(offset.x, offset.y), latestTransform.value))
                            }
                        },
                        onDragEnd = {
                            val start = dragStart.value
                            val end = rectEnd.value
                            when (tool.value) {
                                // A stroke is applied with the colour and width current when the
                                // drag ends, not when it started.
                                EditorTool.Brush -> if (points.value.isNotEmpty()) {
                                    state.mediaEditorApply(EditOp.Stroke(points.value, latestColor.value, latestWidth.value))
                                }

                                // Mosaic and crop rectangles come from the raw canvas start and
                                // end; rectFromCanvasDrag maps and fits them to the image size and
                                // may return null, in which case nothing is applied.
                                EditorTool.Mosaic -> if (start != null && end != null) {
                                    rectFromCanvasDrag(
                                        EditPoint(start.x, start.y),
                                        EditPoint(end.x, end.y),
                                        latestTransform.value,
                                        latestSize.value,
                                    )?.let { state.mediaEditorApply(EditOp.Mosaic(it, latestBlockSize.value)) }
                                }

                                // Crop also passes the keep-ratio flag to rectFromCanvasDrag,
                                // which shapes the rectangle before it is applied.
                                EditorTool.Crop -> if (start != null && end != null) {
                                    rectFromCanvasDrag(
                                        EditPoint(start.x, start.y),
                                        EditPoint(end.x, end.y),
                                        latestTransform.value,
                                        latestSize.value,
                                        latestKeepRatio.value,
                                    )?.let { state.mediaEditorApply(EditOp.Crop(it)) }
                                }

                                else -> Unit
                            }
                            dragStart.value = null
                            rectEnd.value = null
                            points.value = emptyList()
                        },
                        onDragCancel = {
                            dragStart.value = null
                            rectEnd.value = null
                            points.value = emptyList()
                        },
                        onDrag = { change, drag ->
                            rectEnd.value = change.position
                            when (tool.value) {
                                // Each drag event appends the new point, converted with the latest
                                // transform, so a zoom change during a drag does not shift points
                                // already recorded.
                                EditorTool.Brush -> points.value = points.value +
                                    canvasToImage(EditPoint(change.position.x, change.position.y), latestTransform.value)

                                EditorTool.Move -> {
                                    // Panning leaves fit mode and keeps the current scale.
                                    if (fitZoom.value) {
                                        zoom.value = latestTransform.value.scale
                                        fitZoom.value = false
                                    }
                                    // The drag delta is added to pan as is, so pan moves by
                                    // exactly the pixels the pointer moved.
                                    panX.value = panX.value + drag.x
                                    panY.value = panY.value + drag.y
                                }

                                else -> Unit
                            }
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Until the first render completes the canvas area shows a progress spinner instead of
            // an empty canvas.
            val image = preview.value
            if (image == null) {
                CircularProgressIndicator()
            } else {
                // The test tag lets UI tests find the drawing surface.
                Canvas(modifier = Modifier.fillMaxSize().testTag("image-editor-canvas")) {
                    // This is the inverse of canvasToImage.
                    val imageToCanvas = { point: EditPoint ->
                        val (x, y) = transform.mapImageToCanvas(point.x, point.y)
                        Offset(x, y)
                    }
                    // The preview is drawn at the edited image's size, so a downscaled preview
                    // still lines up with the transform.
                    drawEditorPreview(image, transform)
                    // The drag endpoints are read into locals so the smart cast to non-null holds
                    // inside the branch below.
                    val liveStart = dragStart.value
                    val liveEnd = rectEnd.value
                    when {
                        // The live brush preview needs at least two points to draw segments; each
                        // segment is drawn with round caps so the joins look continuous.
                        tool.value == EditorTool.Brush && points.value.size > 1 -> points.value.zipWithNext().forEach { (from, to) ->
                            drawLine(
                                color = Color(inkColor),
                                start = imageToCanvas(from),
                                end = imageToCanvas(to),
                                strokeWidth = width * transform.scale,
                                cap = StrokeCap.Round,
                            )
                        }

                        (tool.value == EditorTool.Mosaic || tool.value == EditorTool.Crop) &&
                            liveStart != null && liveEnd != null -> {
                            // The selection guide is drawn straight from canvas offsets with a 2
                            // dp outline; it shows the dragged area before rectFromCanvasDrag
                            // clamps or reshapes it.
                            drawRect(
                                color = Color.Yellow,
                                topLeft = Offset(min(liveStart.x, liveEnd.x), min(liveStart.y, liveEnd.y)),
                                size = Size(kotlin.math.abs(liveEnd.x - liveStart.x), kotlin.math.abs(liveEnd.y - liveStart.y)),
                                style = Stroke(width = 2.dp.toPx()),
                            )
                        }
                    }
                }
            }

            // The text dialog is placed over the canvas centre, not at the anchor, while the
            // anchor itself is kept in image coordinates for the op.
            textAnchor.value?.let { anchor ->
                Surface(
                    modifier = Modifier.align(Alignment.Center).width(360.dp),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(strings.textPrompt, style = MaterialTheme.typography.headlineSmall)
                        // The 160 dp field height leaves room for several lines of text.
                        OutlinedTextField(value = textInput.value, onValueChange = { textInput.value = it }, modifier = Modifier.fillMaxWidth().height(160.dp), placeholder = { textPromptLabel(strings) })
                        // Cancel only clears the anchor, which closes the dialog and keeps the
                        // typed text until the next tap resets it.
                        TextButton(onClick = { textAnchor.value = null }) { cancelButtonLabel(strings) }
                        // OK stays disabled while the input is blank, so commitPendingText is only
                        // reached from here with some non-whitespace text.
                        TextButton(onClick = {
                            // The op is applied at the anchor, then the dialog closes; textInput is
                            // reset afterwards.
                            commitPendingText(state, anchor, inkColor, size, textInput, textIndex, textAnchor)
                            textInput.value = ""
                        }, enabled = textInput.value.isNotBlank()) { okButtonLabel(strings) }
                    }
                }
            }
        }

        Surface(color = MaterialTheme.colorScheme.surface) {
            // The action bar comes after the canvas box in the column, so the weighted canvas
            // fills the space between the two bars.
            EditorActionBar(editor, state, strings, enabled)
        }
    }
}

/**
 * A tool button shows its selection only through the label colour: primary when selected,
 * onSurfaceVariant otherwise.
 */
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

/**
 * Draws the preview bitmap through the same display transform used for hit testing, so the shown
 * image and the mapped coordinates agree.
 */
private fun DrawScope.drawEditorPreview(
    bitmap: ImageBitmap,
    display: MediaDisplayTransform,
) {
    withTransform({
        // applyViewerDisplayTransform gets translate, rotate and scale callbacks and calls them on
        // this transform scope in its own order, which the drawing below depends on.
        applyViewerDisplayTransform(
            display,
            { x, y -> drawEditorPreviewTranslate(this, x, y) },
            { degrees -> drawEditorPreviewRotate(this, degrees) },
            { scale -> drawEditorPreviewScale(this, scale) },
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

/**
 * Stores the editor's AWT window on the state for as long as this effect lives.
 */
private fun DisposableEffectScope.bindEditorWindow(
    state: DesktopChatState,
    window: ComposeWindow,
): DisposableEffectResult {
    state.mediaEditorAwtWindow = window
    return onDispose {
        // The identity check means disposing an older binding does not clear a window that a newer
        // editor window has already stored.
        if (state.mediaEditorAwtWindow === window) {
            state.mediaEditorAwtWindow = null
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
    // Keying on window rebinds when the window object changes, disposing the old binding first.
    DisposableEffect(window) {
        bindEditorWindow(state, window)
    }
    // The content is wrapped in MaterialTheme so its Material3 components get the theme's colours
    // and typography.
    MaterialTheme {
        ImageEditorContent(
            state = state,
            editor = editor,
            strings = strings,
        )
    }
}

/**
 * RotateLabel, UndoLabel and RedoLabel only show the matching string from the editor strings.
 */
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

/**
 * Passes the chosen colour index straight to the setter; the index is used as is, with no range
 * check.
 */
private fun selectColor(
    index: Int,
    setColor: (Int) -> Unit,
) {
    setColor(index)
}

/**
 * Passes the chosen brush index straight to the setter, unchanged.
 */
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
    // Level 1 is stored as index 0, so the A3 chip stores 2, which selects the third text size
    // factor.
    setText(size - 1)
}

// Handlers for the image editor's mosaic selection, canvas sizing, wheel zoom, overlay drawing,
// pending text commit and the button and prompt labels.

private fun selectMosaicIndex(
    index: Int,
    mosaicIndex: MutableState<Int>,
) {
    // The mosaic index is stored directly in the caller's state.
    writeMosaicIndex(mosaicIndex, index)
}

private fun updateCanvasSize(
    canvasSize: MutableState<Size>,
    size: IntSize,
) {
    // Converts the integer pixel size into a float Size for the transform's canvas dimensions.
    writeCanvasSize(canvasSize, Size(size.width.toFloat(), size.height.toFloat()))
}

/**
 * Zooms by one wheel step through wheelZoomKeepingPointer, which gets the pointer position and
 * direction and returns a new scale and pan together.
 */
private fun AwaitPointerEventScope.handleWheelZoom(
    liveTransform: State<MediaDisplayTransform>,
    zoom: MutableState<Float>,
    panX: MutableState<Float>,
    panY: MutableState<Float>,
    zoomIsFit: MutableState<Boolean>,
    event: PointerEvent,
) {
    // An event with no changes has no pointer position or scroll delta, so it is ignored.
    val change = event.changes.firstOrNull() ?: return
    val scroll = change.scrollDelta.y
    if (scroll == 0f) return
    // The live transform is read through its State so this handler sees the latest composition's
    // transform.
    val transform = readLiveTransform(liveTransform)
    val next =
        wheelZoomKeepingPointer(transform, change.position.x, change.position.y, scroll < 0f)
    // Scale and both pan values are written from the same result so they match each other.
    writeZoom(zoom, next.scale)
    writePanX(panX, next.panX)
    writePanY(panY, next.panY)
    // Wheel zoom leaves fit mode.
    writeZoomIsFit(zoomIsFit, false)
}

/**
 * Draws the preview, then the brush stroke and the selection guide from the given states over it.
 */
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
    // A stroke with fewer than two points draws nothing here.
    if (readStrokePoints(strokePoints).size > 1) {
        // The stroke is built as one path, moving to the first point and drawing lines through the
        // rest, with each point mapped into canvas pixels.
        val path = Path()
        readStrokePoints(strokePoints).forEachIndexed { index, point ->
            val c = imageToCanvas(point, transform)
            if (index == 0) path.moveTo(c.x, c.y) else path.lineTo(c.x, c.y)
        }
        // The path width is the brush width in image units times the transform scale; for width 10
        // at scale 0.5 the stroke is 5 pixels wide.
        drawPath(
            path = path,
            color = Color(color),
            style = Stroke(width = brushWidth * transform.scale),
        )
    }
    // Crop / mosaic selection guide, drawn while a drag is in progress.
    val start = readDragStart(dragStart)
    val end = readDragEnd(dragEnd)
    // The guide is shown only for the mosaic and crop tools and only while both drag endpoints are
    // set.
    if ((readTool(tool) == EditorTool.Mosaic || readTool(tool) == EditorTool.Crop) && start != null && end != null) {
        // Here the guide is white with a 2-pixel outline, and topLeft and size are taken from the
        // smaller coordinates and the distances, so dragging in any direction gives a positive
        // size.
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
    // The typed text is written directly into the caller's state.
    writePendingText(pendingText, text)
}

/**
 * Applies a text op at the anchor when the pending text holds non-whitespace characters, and
 * closes the text dialog either way.
 */
private fun commitPendingText(
    state: DesktopChatState,
    anchor: EditPoint,
    color: Int,
    current: EditSize,
    pendingText: MutableState<String>,
    textIndex: MutableState<Int>,
    pendingTextAnchor: MutableState<EditPoint?>,
) {
    if (readPendingText(pendingText).isNotBlank()) {
        // The text size comes from editorSizeFor with the current image size and the selected text
        // factor, so text scales with the edited image.
        state.mediaEditorApply(
            EditOp.TextOp(
                anchor,
                readPendingText(pendingText),
                color,
                editorSizeFor(
                    current,
                    EDITOR_TEXT_SIZE_FACTORS[readTextIndex(textIndex)],
                    8f,
                ),
            ),
        )
    }
    // The anchor is cleared even when nothing was applied, so blank text closes the dialog without
    // an op.
    writePendingTextAnchor(pendingTextAnchor, null)
}

/**
 * Short label composables for the dialog buttons and the text field placeholder, each showing one
 * editor string.
 */
@Composable private fun RowScope.okButtonLabel(strings: DesktopImageEditorStrings) = Text(strings.ok)

@Composable private fun RowScope.cancelButtonLabel(strings: DesktopImageEditorStrings) = Text(strings.cancel)

@Composable private fun textPromptLabel(strings: DesktopImageEditorStrings) = Text(strings.textPrompt)

// Text entry for a new text layer at the chosen anchor; the pending text and layer
// counter are owned by the caller so they survive the panel closing.
@Composable
private fun TextPanel(
    state: DesktopChatState,
    strings: DesktopImageEditorStrings,
    anchor: EditPoint,
    color: Int,
    textSize: EditSize,
    pendingTextState: MutableState<String>,
    textIndexState: MutableState<Int>,
    onPendingTextAnchorChange: (EditPoint?) -> Unit
) {
    // The delegated properties read and write the caller's MutableStates directly, so edits here
    // are seen wherever those states are read.
    var pendingText by pendingTextState
    var textIndex by textIndexState
    // The field and the button row are stacked with 8 dp spacing inside a padded column.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The text field is bound to the shared pending text and labelled with the text prompt.
        OutlinedTextField(
            pendingText,
            { pendingText = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(strings.textPrompt) }
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Blank or whitespace-only text leaves the panel open.
            TextButton(onClick = {
                if (pendingText.isNotBlank()) {
                    pendingText = ""
                    textIndex++
                    onPendingTextAnchorChange(null)
                }
            }) { Text(strings.ok) }
            // Cancel reports a null anchor and leaves the typed text in place.
            TextButton(onClick = { onPendingTextAnchorChange(null) }) { Text(strings.cancel) }
        }
    }
}

// Text labels of the image editor's buttons. Each label reads its text from the
// editor strings and draws it in the button's row scope.

@Composable
private fun RowScope.SendButtonLabel(strings: DesktopImageEditorStrings) {
    // Each action bar label shows the matching string from the editor strings.
    Text(strings.send)
}

@Composable
private fun RowScope.SaveAsButtonLabel(strings: DesktopImageEditorStrings) {
    Text(strings.saveAs)
}

@Composable
private fun RowScope.CopyButtonLabel(strings: DesktopImageEditorStrings) {
    Text(strings.copy)
}

@Composable
private fun RowScope.CancelButtonLabel(strings: DesktopImageEditorStrings) {
    Text(strings.cancel)
}

/**
 * The editor's tool bar: a scrollable row of tool buttons with rotate, undo and redo,
 * and a second row with the options of the current tool.
 */
@Composable
private fun EditorToolbarContent(
    strings: DesktopImageEditorStrings,
    enabled: Boolean,
    state: DesktopChatState,
    editor: MediaImageEditorUi,
    tool: MutableState<EditorTool>,
    colorIndex: MutableState<Int>,
    brushIndex: MutableState<Int>,
    textIndex: MutableState<Int>,
    mosaicIndex: MutableState<Int>,
    keepRatio: MutableState<Boolean>,
) {
    // The toolbar is two rows, and each row scrolls horizontally so all buttons stay reachable in
    // a narrow window.
    Column(Modifier.fillMaxWidth().padding(4.dp)) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each tool button is selected when the tool state holds its tool and writes that tool
            // on click; changing tool restarts the canvas's gesture detection.
            ToolButton(strings.move, readTool(tool) == EditorTool.Move, enabled) {
                writeTool(tool, EditorTool.Move)
            }
            ToolButton(strings.brush, readTool(tool) == EditorTool.Brush, enabled) {
                writeTool(tool, EditorTool.Brush)
            }
            ToolButton(strings.text, readTool(tool) == EditorTool.Text, enabled) {
                writeTool(tool, EditorTool.Text)
            }
            ToolButton(strings.mosaic, readTool(tool) == EditorTool.Mosaic, enabled) {
                writeTool(tool, EditorTool.Mosaic)
            }
            ToolButton(strings.crop, readTool(tool) == EditorTool.Crop, enabled) {
                writeTool(tool, EditorTool.Crop)
            }
            // Rotate applies a 90 degree rotation op immediately; there is no rotate tool state.
            TextButton(onClick = { state.mediaEditorApply(EditOp.Rotate90) }, enabled = enabled) {
                RotateLabel(strings)
            }
            // Undo and redo depend on both the busy flag and the history's canUndo and canRedo, so
            // they are disabled at either end of the history.
            TextButton(
                onClick = { state.mediaEditorUndo() },
                enabled = enabled && editor.history.canUndo,
            ) { UndoLabel(strings) }
            TextButton(
                onClick = { state.mediaEditorRedo() },
                enabled = enabled && editor.history.canRedo,
            ) { RedoLabel(strings) }
        }
        // The second row shows only the options of the current tool, so its content changes
        // whenever the tool changes.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (readTool(tool) == EditorTool.Brush || readTool(tool) == EditorTool.Text) {
                // Colour swatches are shown for the brush and text tools because both use the
                // shared colour index.
                EDITOR_COLORS.forEachIndexed { i, c ->
                    Box(
                        Modifier.size(22.dp)
                            .background(androidx.compose.ui.graphics.Color(c))
                            .border(
                                width = if (i == readColorIndex(colorIndex)) 3.dp else 1.dp,
                                color = if (i == readColorIndex(colorIndex)) {
                                    // The selected swatch gets a 3 dp blue border and the others a
                                    // 1 dp grey one.
                                    androidx.compose.ui.graphics.Color(0xFF1E88E5)
                                } else {
                                    androidx.compose.ui.graphics.Color.Gray
                                },
                            )
                            .clickable { selectColor(i) { writeColorIndex(colorIndex, it) } },
                    )
                }
            }
            if (readTool(tool) == EditorTool.Brush) {
                // The S, M and L buttons store indexes 0 to 2, which select entries of
                // EDITOR_BRUSH_WIDTH_FACTORS.
                listOf("S", "M", "L").forEachIndexed { i, label ->
                    ToolButton(label, readBrushIndex(brushIndex) == i, enabled) {
                        selectBrush(i) { writeBrushIndex(brushIndex, it) }
                    }
                }
            }
            // One chip is created per entry in EDITOR_TEXT_SIZE_FACTORS, so every stored index
            // stays inside that array.
            if (readTool(tool) == EditorTool.Text) {
                // Size chips are numbered from 1; the selected index is zero-based.
                (1..EDITOR_TEXT_SIZE_FACTORS.size).forEach { level ->
                    val chip = "A$level"
                    ToolButton(chip, readTextIndex(textIndex) == level - 1, enabled) {
                        selectText(level) { writeTextIndex(textIndex, it) }
                    }
                }
            }
            if (readTool(tool) == EditorTool.Mosaic) {
                // The S, M and L buttons store indexes 0 to 2 for EDITOR_MOSAIC_BLOCK_FACTORS.
                listOf("S", "M", "L").forEachIndexed { i, label ->
                    ToolButton(label, readMosaicIndex(mosaicIndex) == i, enabled) {
                        selectMosaicIndex(i, mosaicIndex)
                    }
                }
            }
            if (readTool(tool) == EditorTool.Crop) {
                // The keep-ratio button flips the flag on each click and shows as selected while
                // it is on.
                ToolButton(strings.keepRatio, readKeepRatio(keepRatio), enabled) {
                    writeKeepRatio(keepRatio, !readKeepRatio(keepRatio))
                }
            }
        }
    }
}

@Composable
private fun EditorActionBar(
    editor: MediaImageEditorUi,
    state: DesktopChatState,
    strings: DesktopImageEditorStrings,
    enabled: Boolean,
) {
    // The buttons are packed to the end of the row, with the busy spinner before them.
    Row(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner appears only while the editor is busy, which is also when Send, Save As and
        // Copy are disabled.
        if (editor.busy) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp))
        }
        // Send, Save As and Copy each hand the edited image to a different state action.
        TextButton(onClick = { state.mediaViewerSendEdited() }, enabled = enabled) {
            SendButtonLabel(strings)
        }
        TextButton(onClick = { state.mediaViewerSaveEdited() }, enabled = enabled) {
            SaveAsButtonLabel(strings)
        }
        TextButton(onClick = { state.mediaViewerCopyEdited() }, enabled = enabled) {
            CopyButtonLabel(strings)
        }
        // Closing stays available even while the other actions are disabled.
        TextButton(onClick = { state.mediaEditorRequestClose() }) {
            CancelButtonLabel(strings)
        }
    }
}

/**
 * The read and write helpers only get or set a MutableState's value; a write triggers
 * recomposition of every composable that read that state.
 */
private fun readTool(toolState: MutableState<EditorTool>): EditorTool = toolState.value

private fun writeTool(toolState: MutableState<EditorTool>, value: EditorTool) {
    toolState.value = value
}

/**
 * Colour index accessors used by the swatch row to mark and change the selected colour.
 */
private fun readColorIndex(colorIndexState: MutableState<Int>): Int = colorIndexState.value

private fun writeColorIndex(colorIndexState: MutableState<Int>, value: Int) {
    colorIndexState.value = value
}

/**
 * Brush index accessors used by the brush size buttons.
 */
private fun readBrushIndex(brushIndexState: MutableState<Int>): Int = brushIndexState.value

private fun writeBrushIndex(brushIndexState: MutableState<Int>, value: Int) {
    brushIndexState.value = value
}

/**
 * Text index accessors; the stored value is the zero-based index into EDITOR_TEXT_SIZE_FACTORS.
 */
private fun readTextIndex(textIndexState: MutableState<Int>): Int = textIndexState.value

private fun writeTextIndex(textIndexState: MutableState<Int>, value: Int) {
    textIndexState.value = value
}

/**
 * Mosaic index accessors used by the mosaic size buttons and selectMosaicIndex.
 */
private fun readMosaicIndex(mosaicIndexState: MutableState<Int>): Int = mosaicIndexState.value

private fun writeMosaicIndex(mosaicIndexState: MutableState<Int>, value: Int) {
    mosaicIndexState.value = value
}
