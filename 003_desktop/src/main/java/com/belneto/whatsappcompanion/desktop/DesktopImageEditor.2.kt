package com.belneto.whatsappcompanion.desktop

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun ImageEditorContent(
    state: DesktopChatState,
    editor: MediaImageEditorUi,
    strings: DesktopImageEditorStrings,
) {
    // These indices select from EDITOR_COLORS and the factor arrays. The defaults must stay within
    // those arrays' bounds.
    val tool = remember { mutableStateOf(EditorTool.Brush) }
    val colorIndex = remember { mutableStateOf(2) }
    val brushIndex = remember { mutableStateOf(1) }
    val textIndex = remember { mutableStateOf(2) }
    val mosaicIndex = remember { mutableStateOf(1) }
    val cropKeepRatio = remember { mutableStateOf(false) }
    val zoom = remember { mutableStateOf(1f) }
    val fitZoom = remember { mutableStateOf(true) }
    val panX = remember { mutableStateOf(0f) }
    val panY = remember { mutableStateOf(0f) }
    // This is a nonzero placeholder until onSizeChanged reports the real box size.
    val canvasSize = remember { mutableStateOf(Size(1f, 1f)) }
    val stroke = remember { mutableStateOf<Offset?>(null) }
    val rectEnd = remember { mutableStateOf<Offset?>(null) }
    val points = remember { mutableStateOf<List<EditPoint>>(emptyList()) }
    val textAnchor = remember { mutableStateOf<EditPoint?>(null) }
    val textInput = remember { mutableStateOf("") }
    val preview = remember { mutableStateOf<ImageBitmap?>(null) }

    val ops = editor.history.ops
    // The render runs on Dispatchers.Default and restarts, cancelling the previous one, whenever
    // the op list or editor changes. The old bitmap stays visible until the new one is ready.
    LaunchedEffect(editor.editorId, ops) {
        preview.value = withContext(Dispatchers.Default) {
            renderPreview(editor, ops)
        }
    }

    val size = editor.currentSize
    val density = LocalDensity.current.density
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
    // Gesture lambdas run inside pointerInput, which is keyed only on tool, editorId and enabled.
    // Without these holders, zooming, panning or a new image size would leave the lambdas reading
    // the transform from when the detector started.
    val latestTransform = rememberUpdatedState(transform)
    val latestSize = rememberUpdatedState(size)
    val inkColor = EDITOR_COLORS[colorIndex.value]
    val width = editorSizeFor(
        size,
        EDITOR_BRUSH_WIDTH_FACTORS[brushIndex.value],
        2f,
    )
    // Same reason as latestTransform: brush width, color, crop ratio and mosaic block size change
    // without restarting the gesture detector.
    val latestWidth = rememberUpdatedState(width)
    val latestColor = rememberUpdatedState(inkColor)
    val latestKeepRatio = rememberUpdatedState(cropKeepRatio.value)
    val latestBlockSize = rememberUpdatedState(
        editorSizeFor(size, EDITOR_MOSAIC_BLOCK_FACTORS[mosaicIndex.value], 4f).roundToInt(),
    )
    // A busy editor disables the header, gestures and bottom actions together.
    val enabled = !editor.busy
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF202124)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(color = MaterialTheme.colorScheme.surface) {
            ImageEditorHeader(editor, state, enabled, strings, tool, colorIndex, brushIndex, textIndex, mosaicIndex, cropKeepRatio)
        }

        mediaEditorNoticeText(editor.notice, state.accountPreferences?.uiLanguage)?.let { notice ->
            Text(
                text = notice,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = Color.White,
            )
        }

        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).onSizeChanged { canvasSize.value = Size(it.width.toFloat(), it.height.toFloat()) }
                .onPointerEvent(PointerEventType.Scroll) { event ->
                    // Wheel zoom starts from the fitted scale the first time it is used.
                    val scrollY = event.changes.firstOrNull()?.scrollDelta?.y ?: return@onPointerEvent
                    // In fit mode the displayed scale comes from the transform, not from zoom.
                    // Copying it first makes the wheel step from what is on screen instead of
                    // jumping from the stored 1f.
                    if (fitZoom.value) {
                        zoom.value = latestTransform.value.scale
                        fitZoom.value = false
                    }
                    // A negative delta (wheel up) zooms in by 10% per event. Two steps from a
                    // fitted 0.5 give 0.5 × 1.1 × 1.1 = 0.605.
                    zoom.value = if (scrollY < 0f) zoom.value * 1.1f else zoom.value / 1.1f
                }
                .pointerInput(tool.value, editor.editorId, enabled) {
                    // While the editor is busy no detector is installed. enabled is a key, so the
                    // block restarts when busy clears.
                    if (!enabled) return@pointerInput
                    // The Text tool only takes taps. Returning after detectTapGestures keeps the
                    // drag detector from being installed for it.
                    if (tool.value == EditorTool.Text) {
                        // A tap inside the image opens the text prompt at that image point.
                        detectTapGestures(onTap = { offset ->
                            val p = canvasToImage(EditPoint(offset.x, offset.y), latestTransform.value)
                            val imageSize = latestSize.value
                            if (p.x >= 0f && p.y >= 0f && p.x < imageSize.width && p.y < imageSize.height) {
                                textAnchor.value = p
                                textInput.value = ""
                            }
                        })
                        return@pointerInput
                    }
                    detectDragGestures(
                        onDragStart = { offset ->
                            stroke.value = offset
                            rectEnd.value = offset
                            if (tool.value == EditorTool.Brush) {
                                // Brush points are kept in image coordinates, so the stroke stays
                                // aligned if zoom or pan changes mid-drag.
                                points.value = listOf(canvasToImage(EditPoint(offset.x, offset.y), latestTransform.value))
                            }
                        },
                        onDragEnd = {
                            val start = stroke.value
                            val end = rectEnd.value
                            when (tool.value) {
                                // A stroke is only applied when it has at least one point.
                                EditorTool.Brush -> if (points.value.isNotEmpty()) {
                                    state.mediaEditorApply(EditOp.Stroke(points.value, latestColor.value, latestWidth.value))
                                }

                                // rectFromCanvasDrag can return null, and then nothing is applied.
                                EditorTool.Mosaic -> if (start != null && end != null) {
                                    rectFromCanvasDrag(
                                        EditPoint(start.x, start.y),
                                        EditPoint(end.x, end.y),
                                        latestTransform.value,
                                        latestSize.value,
                                    )?.let { state.mediaEditorApply(EditOp.Mosaic(it, latestBlockSize.value)) }
                                }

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
                            stroke.value = null
                            rectEnd.value = null
                            points.value = emptyList()
                        },
                        onDragCancel = {
                            stroke.value = null
                            rectEnd.value = null
                            points.value = emptyList()
                        },
                        onDrag = { change, drag ->
                            rectEnd.value = change.position
                            when (tool.value) {
                                EditorTool.Brush -> points.value = points.value +
                                    canvasToImage(EditPoint(change.position.x, change.position.y), latestTransform.value)

                                // Move only changes the view, never the image history.
                                EditorTool.Move -> {
                                    // Panning leaves fit mode and keeps the current scale.
                                    if (fitZoom.value) {
                                        zoom.value = latestTransform.value.scale
                                        fitZoom.value = false
                                    }
                                    // Pan is accumulated in canvas pixels, independent of the
                                    // current scale.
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
            val image = preview.value
            if (image == null) {
                CircularProgressIndicator()
            } else {
                Canvas(modifier = Modifier.fillMaxSize().testTag("image-editor-canvas")) {
                    // This is the inverse of canvasToImage: canvas = offset + point × scale. With
                    // offsetX 100 and scale 0.5, image x 400 maps to canvas x 300.
                    val imageToCanvas = { point: EditPoint ->
                        Offset(transform.offsetX + point.x * transform.scale, transform.offsetY + point.y * transform.scale)
                    }
                    // Translate first, then scale around the origin, so image pixel (0, 0) lands
                    // at (offsetX, offsetY). The image is drawn at its natural size and the
                    // transform does the fitting.
                    withTransform({
                        translate(transform.offsetX, transform.offsetY)
                        scale(transform.scale, transform.scale, pivot = Offset.Zero)
                    }) {
                        drawImage(image = image, dstSize = IntSize(image.width, image.height))
                    }
                    val liveStart = stroke.value
                    val liveEnd = rectEnd.value
                    when {
                        // width is in image pixels, so it is multiplied by the scale. For example,
                        // 8 at scale 0.5 draws 4 canvas pixels. At least two points are needed to
                        // draw a segment.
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
                            // The outline uses raw canvas positions. min and abs make it valid for
                            // a drag in any direction. The rectangle actually applied comes from
                            // rectFromCanvasDrag.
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

            textAnchor.value?.let { anchor ->
                Surface(
                    modifier = Modifier.align(Alignment.Center).width(360.dp),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(strings.addText, style = MaterialTheme.typography.headlineSmall)
                        OutlinedTextField(value = textInput.value, onValueChange = { textInput.value = it }, modifier = Modifier.fillMaxWidth().height(160.dp), placeholder = { Text(strings.editPlaceholder) })
                        TextAction(strings.cancel, true, MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer) { textAnchor.value = null }
                        TextAction(strings.editTextInsert, textInput.value.isNotBlank(), MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onPrimary) {
                            // The dialog closes before the op is applied. content reads textInput
                            // here, before it is reset below.
                            textAnchor.value = null
                            state.mediaEditorApply(
                                EditOp.Text(
                                    x = anchor.x,
                                    y = anchor.y,
                                    content = textInput.value,
                                    colorArgb = inkColor,
                                    sizePx = editorSizeFor(size, EDITOR_TEXT_SIZE_FACTORS[textIndex.value], 10f),
                                    fontPath = null,
                                )
                            )
                            textInput.value = ""
                        }
                    }
                }
            }
        }

        Surface(color = MaterialTheme.colorScheme.surface) {
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                TextAction(strings.undo, enabled && editor.history.canUndo, Color.Transparent, MaterialTheme.colorScheme.onSurface, state::undoMediaImageEdit)
                TextAction(strings.redo, enabled && editor.history.canRedo, Color.Transparent, MaterialTheme.colorScheme.onSurface, state::redoMediaImageEdit)
                TextAction(strings.done, enabled && editor.busy.not(), MaterialTheme.colorScheme.tertiary, MaterialTheme.colorScheme.onTertiary, state::saveActiveMediaImageEdit)
            }
        }
    }
}
