package com.belneto.whatsappcompanion.desktop

/** Outcome of a desktop transcode. */
sealed interface DesktopTranscodeResult<out T> {
    /**
     * Success is the only variant declared here; failures are the DesktopTranscodeFailure cases.
     */
    data class Success<T>(val value: T) : DesktopTranscodeResult<T>
}
