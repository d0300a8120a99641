package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage
import java.awt.image.BufferedImage

/**
 * One editor session.
 */
data class MediaImageEditorUi(
    val editorId: Long,
    val viewerSession: Int,
    val chatId: String?,
    val epoch: Int,
    val generation: Int,
    val message: ChatMessage,
    /** Decoded original image; edits are applied on top of it. */
    val base: BufferedImage,
    val history: EditHistory = EditHistory(),
    /** The ops as last saved — the dirty flag compares against this. */
    val savedOps: List<EditOp> = emptyList(),
    /** Whether an operation is in flight. */
    val busy: Boolean = false,
    val notice: MediaEditorNotice? = null,
    /** Key of the last send, with the ops it was made for. */
    val sendKey: String? = null,
    val sendKeyOps: List<EditOp>? = null,
) {
    /**
     * Compares op lists by value, so undoing back to exactly the saved ops clears the dirty flag.
     */
    val dirty: Boolean get() = history.ops != savedOps

    val baseSize: EditSize get() = EditSize(base.width, base.height)

    /**
     * Derived from the base dimensions and the ops alone, without rendering any pixels.
     */
    val currentSize: EditSize get() = imageAfterOps(baseSize, history.ops)
}
