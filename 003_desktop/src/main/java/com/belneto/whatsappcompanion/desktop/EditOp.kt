/*
 * Each image edit is an immutable value: a brush stroke, placed text, a mosaic over a rectangle, a
 * crop, or a quarter-turn rotation.
 */
package com.belneto.whatsappcompanion.desktop

sealed interface EditOp {
    data class Stroke(
        val points: List<EditPoint>,
        val color: Int,
        val width: Float,
    ) : EditOp

    data class TextOp(
        val anchor: EditPoint,
        val text: String,
        val color: Int,
        val size: Float,
    ) : EditOp

    data class Mosaic(
        val rect: EditRect,
        val blockSize: Int,
    ) : EditOp

    data class Crop(
        val rect: EditRect,
    ) : EditOp

    /**
     * Rotate90 carries no data, so one shared object stands for every rotation.
     */
    data object Rotate90 : EditOp
}
