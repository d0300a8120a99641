package com.belneto.whatsappcompanion.desktop

/**
 * Labels and messages shown by the image editor on desktop.
 */
data class DesktopImageEditorStrings(
    val edit: String,
    val title: String,
    val move: String,
    val brush: String,
    val text: String,
    val mosaic: String,
    val crop: String,
    val keepRatio: String,
    val rotate: String,
    val undo: String,
    val redo: String,
    val send: String,
    val saveAs: String,
    val copy: String,
    val cancel: String,
    val ok: String,
    val textPrompt: String,
    val discardTitle: String,
    val discardQuestion: String,
    val sourceGone: String,
    val checkUnknown: String,
    val tooLargeToSend: String,
    val sendFailed: String,
    val downloadFailed: String,
    val decodeFailed: String,
    val writeFailed: String,
    val copyFailed: String,
    val copied: String,
    val saved: String,
)
