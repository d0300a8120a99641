package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun MediaViewerImageCanvas(state: DesktopChatState, density: Float) {
    val viewer = state.mediaViewer
    val item = viewer.current
    val pref = state.accountPreferences
    val strings = desktopMediaViewerStrings(pref?.uiLanguage)

    // Decodes the shown image and its neighbours that are not cached yet.
    LaunchedEffect(item?.messageId, viewer.sessionNumber, viewer.open) {
        if (!viewer.open || item == null) return@LaunchedEffect
        val session = viewer.sessionNumber
        val config = state.authConfig
        // A single-item viewer has no neighbours, so only the shown message is decoded.
        val orderedIds = if (state.mediaViewer.singleItem) {
            listOf(item.messageId)
        } else {
            conversationMediaMessages(state.mediaViewer.store).map { it.messageId }
        }
        val neighborIds = decodeNeighborIds(item.messageId, orderedIds)
        retainViewerDecodeNeighbors(state)
        for (messageId in neighborIds) {
            // Images already in the cache are not decoded again.
            if (state.mediaViewerDecodeCache.get(messageId) != null) continue
            val message = when {
                messageId == item.messageId -> item
                else -> {
                    // Neighbours no longer in the store are skipped rather than failing the pass.
                    state.mediaViewer.store.byId[messageId]?.message ?: continue
                }
            }
            // Decoding runs on the IO dispatcher to keep it off the UI thread.
            val decoded = withContext(Dispatchers.IO) {
                decodeViewerImage(config, message, messageId)
            }
            // The decode suspended, so the viewer may have closed or moved to a new session
            // meanwhile. Results from an older session are dropped rather than cached or reported.
            if (state.mediaViewer.sessionNumber != session || !state.mediaViewer.open) return@LaunchedEffect
            if (decoded == null) {
                // A failed neighbour stays silent. The notice appears only when the failed image
                // is the one being shown and is still current after the decode.
                if (messageId == item.messageId && state.mediaViewer.current?.messageId == messageId) {
                    state.mediaViewer = state.mediaViewer.copy(notice = MediaViewerNotice.CannotDisplay)
                }
                continue
            }
            noteDecodedViewerImage(state, decoded)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { mediaViewerImageCanvasSize(state, it) }
            .onPointerEvent(PointerEventType.Scroll) { mediaViewerImageCanvasPointer(state, density, this, it) }
            .pointerInput(Unit) {
                detectTapGestures(onDoubleTap = { mediaViewerToggleFitOrOneToOne(state, density) })
            }
            .pointerInput(Unit) {
                detectDragGestures { _, drag ->
                    mediaViewerApplyPanDelta(state, drag.x, drag.y)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        val decoded = item?.messageId?.let { state.mediaViewerDecodeCache.get(it) }
        val imageBitmap = decoded?.bitmap
        // The canvas is drawn only once a decoded bitmap exists and the image width is positive.
        // Until then a spinner or the notice is shown.
        if (imageBitmap != null && decoded != null && viewer.imageW > 0) {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("media-viewer-image-canvas"),
            ) {
                mediaViewerImageCanvasDraw(state, decoded, density, imageBitmap, this)
            }
        } else {
            when (viewer.notice) {
                MediaViewerNotice.CannotDisplay ->
                    Text(strings.cannotDisplay, color = Color.White)
                else -> CircularProgressIndicator()
            }
        }
    }
}
