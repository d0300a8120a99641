/*
 * Turns the edit ops into a preview by passing the editor's base image and ops to
 * renderForPreview, then converting the result to a Compose ImageBitmap.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

internal class ImageEditorPreviewRender(
    private val editor: MediaImageEditorUi,
    private val ops: List<EditOp>,
) {
    fun render(): ImageBitmap =
        renderForPreview(editor.base, ops).toComposeImageBitmap()
}
