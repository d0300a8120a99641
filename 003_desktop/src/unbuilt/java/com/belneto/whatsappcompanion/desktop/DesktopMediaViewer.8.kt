/*
 * Renders the desktop media viewer's toolbar as one white row, 22dp high. It shows the zoom as a
 * percentage, then buttons that pass zoom, rotate, save, continue and close actions to callbacks
 * from the caller, then the attachment name and its rotation. The composable keeps no zoom or
 * rotation state of its own: the caller owns those values and passes new ones back in after each
 * callback, so the labels change only on recomposition.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
private fun MediaViewerToolbar(
    attachment: AttachmentDisplayModel,
    zoom: Float,
    rotationDegrees: Int,
    adjustments: MediaAdjustments,
    onZoomChange: (Float) -> Unit,
    onZoomToWindow: () -> Unit,
    onZoomToOriginal: () -> Unit,
    onAdjustmentChange: (MediaAdjustment, Float) -> Unit,
    onResetAdjustments: () -> Unit,
    onRotate: () -> Unit,
    onSaveAs: () -> Unit,
    onContinue: ((AttachmentDisplayModel) -> Unit)?,
    onClose: () -> Unit,
    toolbarState: MediaViewerToolbarState,
    strings: DesktopMediaViewerStrings
) {
    // Whether the toolbar's "more" menu is open.
    var moreOpen by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .height(22.dp)
            .background(Color.White)
            .padding(horizontal = 4.dp, vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Zoom is a scale factor: 1.25 shows as "125%" after rounding to the nearest whole
        // percent. The 46dp minimum width reserves room so the buttons move less when the number
        // of digits changes.
        Text("${(zoom * 100).roundToInt()}%", color = DesktopTheme.NavyInk.copy(alpha = 0.72f), fontSize = 11.sp, modifier = Modifier.widthIn(min = 46.dp))
        TextButton(onClick = onZoomToWindow, modifier = Modifier.width(58.dp)) { Text(strings.zoomToWindow) }
        // Both zoom buttons pass a signed step of 0.1 rather than a new value, so how the step is
        // applied is left to onZoomChange.
        TextButton(onClick = { onZoomChange(-0.1f) }) { Text(strings.zoomOut) }
        TextButton(onClick = { onZoomChange(0.1f) }) { Text(strings.zoomIn) }
        TextButton(onClick = onZoomToOriginal, modifier = Modifier.width(44.dp)) { Text(strings.oneToOne) }
        TextButton(onClick = onRotate) { Text(strings.rotate) }
        TextButton(onClick = onSaveAs, modifier = Modifier.width(52.dp)) { Text(strings.saveAs) }
        // The continue button appears only when a handler is supplied, and it hands the currently
        // shown attachment to that handler.
        onContinue?.let { handler ->
            val continueLabel = strings.continueLabel
            TextButton(onClick = { handler(attachment) }, modifier = Modifier.width(76.dp)) {
                Text(continueLabel)
            }
        }
        // This weighted spacer takes all the leftover width, which pushes the name, rotation and
        // close button to the right edge.
        Box(Modifier.weight(1f))
        // A blank display name falls back to the generic media label, kept to one line and at most
        // 260dp wide.
        Text(attachment.displayName.ifBlank { strings.media }, color = DesktopTheme.NavyInk, fontSize = 11.sp, maxLines = 1, modifier = Modifier.widthIn(max = 260.dp))
        Text("${rotationDegrees}°", color = DesktopTheme.NavyInk.copy(alpha = 0.72f), fontSize = 11.sp)
        TwClosePreviewButton(onClose, strings)
    }
}
