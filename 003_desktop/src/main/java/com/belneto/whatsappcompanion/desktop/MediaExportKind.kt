package com.belneto.whatsappcompanion.desktop

/** The export outlets of the media editor. */
enum class MediaExportKind {
    SaveAs,
    Copy,
    Print,
    OpenWithSystem,
}
