package com.belneto.whatsappcompanion.desktop

/** Actions the media viewer performs in response to keys. */
enum class MediaViewerKeyAction {
    Close,
    /**
     * StepOlder and StepNewer are the two opposite step directions.
     */
    StepOlder,
    StepNewer,
    ZoomIn,
    ZoomOut,
    Fit,
    Copy,
    SaveAs,
    Print,
}
