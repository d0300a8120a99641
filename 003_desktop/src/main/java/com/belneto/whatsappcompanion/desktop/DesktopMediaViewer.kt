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

@Composable
fun DesktopMediaViewerWindow(state: DesktopChatState) {
    val ui = state.mediaViewer
    if (!ui.open) return
    val strings = desktopMediaViewerStrings(state.accountPreferences?.uiLanguage)
    val editorStrings = desktopImageEditorStrings(state.accountPreferences?.uiLanguage)
    val chat = state.selectedChat
    val current = ui.current ?: return
    val mediaKind = conversationMediaKind(current)
    val isVideo = mediaKind == "video"
    val isSticker = current.media?.type == "sticker"
    val isImage = mediaKind == "image" || isSticker || current.media?.type == "image"
    val orderedMedia = if (ui.singleItem) listOf(current) else conversationMediaMessages(ui.store)
    // indexOfFirst gives -1 when the current message is missing from the list, so the counter
    // falls back to the first position instead of going negative.
    val currentIndex = orderedMedia.indexOfFirst { it.messageId == current.messageId }.coerceAtLeast(0)
    // At least 1, so an empty store never shows a zero total next to the current item.
    val mediaTotal = if (ui.singleItem) 1 else orderedMedia.size.coerceAtLeast(1)
    val kindLabel = when {
        isVideo -> strings.video
        isImage -> strings.image
        else -> strings.image
    }
    val windowTitle = "${chat?.displayTitle().orEmpty()} · $kindLabel"
    // Locale.US keeps lowercasing stable under locales such as Turkish, where "I" would not lower
    // to "i".
    val macOs = System.getProperty("os.name").lowercase(Locale.US).contains("mac")
    val imageToolsStrings = desktopImageToolsStrings(state.accountPreferences?.uiLanguage)
    val imageToolMenuItems = imageToolsMenuItems(state, current, chat, imageToolsStrings)
    val windowState = rememberWindowState()

    val requestClose: () -> Unit = remember(state) {
        {
            // The viewer closes only when mediaEditorRequestClose returns true; otherwise the
            // close request is dropped.
            if (mediaEditorRequestClose(state)) closeMediaViewer(state)
        }
    }
    val handleKey: (KeyEvent) -> Boolean = remember(macOs, state) {
        { keyEvent ->
            if (keyEvent.type != KeyEventType.KeyDown) {
                false
            } else {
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
                val action = mapMediaViewerKey(
                    logicalKey,
                    shortcutModifierDown(macOs, keyEvent.isCtrlPressed, keyEvent.isMetaPressed),
                    macOs,
                )
                // Returning false lets the image tools receive keys they claim instead of the
                // viewer consuming them in preview.
                if (imageToolsTakesViewerKey(state.mediaViewer, action)) {
                    false
                } else {
                    when (action) {
                        // Unmapped keys are not consumed, so they reach the window content.
                        null -> false
                        MediaViewerKeyAction.Close -> { requestClose(); true }
                        MediaViewerKeyAction.StepOlder -> { mediaViewerStepOlder(state); true }
                        MediaViewerKeyAction.StepNewer -> { mediaViewerStepNewer(state); true }
                        MediaViewerKeyAction.ZoomIn -> { mediaViewerZoomIn(state); true }
                        MediaViewerKeyAction.ZoomOut -> { mediaViewerZoomOut(state); true }
                        MediaViewerKeyAction.Fit -> { mediaViewerFit(state); true }
                        MediaViewerKeyAction.Copy -> { mediaViewerCopy(state); true }
                        MediaViewerKeyAction.SaveAs -> { mediaViewerSaveAs(state); true }
                        MediaViewerKeyAction.Print -> { mediaViewerPrint(state); true }
                    }
                }
            }
        }
    }

    Window(
        onCloseRequest = requestClose,
        state = windowState,
        title = windowTitle,
        onPreviewKeyEvent = handleKey,
    ) {
        desktopMediaViewerWindowContent(state, ui, strings, currentIndex, mediaTotal, isVideo,
            editorStrings, imageToolMenuItems,
            orderedMedia, current, this)
    }
    DesktopImageEditorWindow(state)
}

private val MediaViewerDeepDarkSurface = Color(0xFF0A0A0A)

private data class MediaViewerZoomMetrics(
    val canZoomIn: Boolean,
    val canZoomOut: Boolean,
    val label: String,
)

private fun mediaViewerZoomMetrics(ui: MediaViewerUi): MediaViewerZoomMetrics {
    val isVideo = ui.current?.let(::conversationMediaKind) == "video"
    if (isVideo) {
        return MediaViewerZoomMetrics(canZoomIn = false, canZoomOut = false, label = "")
    }
    // Zoom cannot be measured until both the image base size and the viewport are positive.
    val anchor = ui.imageBaseWidth > 0f && ui.imageBaseHeight > 0f &&
        ui.viewportSize.width > 0f && ui.viewportSize.height > 0f
    if (!anchor) {
        // Before sizes are known, both zoom directions stay enabled and the label shows a
        // placeholder.
        return MediaViewerZoomMetrics(canZoomIn = true, canZoomOut = true, label = "—")
    }
    val fit = mediaViewerFitScale(
        ui.imageBaseWidth,
        ui.imageBaseHeight,
        ui.viewportSize.width.toFloat(),
        ui.viewportSize.height.toFloat(),
    )
    if (fit <= 0f) {
        return MediaViewerZoomMetrics(canZoomIn = true, canZoomOut = true, label = "—")
    }
    // For example, fit 0.5 and shared zoom 1.5 give a label of 75%.
    val percent = ((fit * ui.sharedZoomScale) * 100f).roundToInt()
    val effectiveScale = fit * ui.sharedZoomScale
    return MediaViewerZoomMetrics(
        canZoomIn = effectiveScale < MediaViewerMaxScale - 0.001f,
        canZoomOut = effectiveScale > MediaViewerMinScale + 0.001f,
        label = "$percent%",
    )
}

private fun mediaViewerAxisOffset(offset: Float, displayed: Float, viewport: Float): Float {
    // For example, displayed 1200 and viewport 800 allow an offset within ±200; when the image is
    // smaller than the viewport, the offset is always 0.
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
    imageBitmap ?: return null
    // An empty or inverted rectangle still requests a 1×1 tile.
    val tileWidth = (right - left).coerceAtLeast(1)
    val tileHeight = (bottom - top).coerceAtLeast(1)
    // Decoding runs on the IO dispatcher, keeping the UI thread free.
    return withContext(Dispatchers.IO) {
        decodeSparseViewportTileBitmap(
            imageBitmap.asAwtImage(),
            displayImageWidth,
            displayImageHeight,
            left,
            top,
            tileWidth,
            tileHeight,
        )?.toComposeImageBitmap()
    }
}
