package com.belneto.whatsappcompanion.desktop

/** Why an export may not proceed. */
enum class MediaExportRejectReason {
    /** The media is view-once. */
    ViewOnce,

    /** The source was invalidated. */
    Invalidated,
}
