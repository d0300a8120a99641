package com.belneto.whatsappcompanion.desktop

/** Failure cause for a desktop transcode. */
sealed interface DesktopTranscodeFailure : DesktopTranscodeResult<Nothing> {
    /**
     * Extending DesktopTranscodeResult<Nothing> lets each failure stand in for a result of any T.
     */
    data object FfmpegNotFound : DesktopTranscodeFailure
    data object Failed : DesktopTranscodeFailure
}
