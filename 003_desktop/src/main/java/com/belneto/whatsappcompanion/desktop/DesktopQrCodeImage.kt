/*
 * Draws a QrMatrix as black squares on a white square canvas, leaving a four-module blank border
 * around the code.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

@Composable
fun QrCodeImage(
    matrix: QrMatrix,
    size: Dp,
    modifier: Modifier = Modifier,
    contentDescription: String = "",
) {
    Canvas(
        modifier = modifier
            .size(size)
            .semantics { this.contentDescription = contentDescription },
    ) {
        val quietZone = 4
        // The border pads both sides, so a 21-module matrix spans 29 cells across.
        val moduleCount = matrix.size + quietZone * 2
        // Cell size comes from the width alone, so a 290-pixel canvas over 29 cells gives 10-pixel
        // cells.
        val cell = this.size.width / moduleCount
        // The white background fills the whole canvas first, which also paints the blank border.
        drawRect(Color.White, topLeft = Offset.Zero, size = this.size)
        for (y in 0 until matrix.size) {
            for (x in 0 until matrix.size) {
                // Only true entries are painted. False ones stay white from the background.
                if (matrix[x, y]) {
                    // Modules are drawn slightly oversized so neighbouring ones overlap.
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset((x + quietZone) * cell, (y + quietZone) * cell),
                        size = Size(cell + 0.5f, cell + 0.5f),
                    )
                }
            }
        }
    }
}
