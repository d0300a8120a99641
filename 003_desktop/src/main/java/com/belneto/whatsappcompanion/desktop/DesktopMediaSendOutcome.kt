package com.belneto.whatsappcompanion.desktop

/**
 * How a media send ended, reported once to the caller of sendMediaFlow.
 */
enum class DesktopMediaSendOutcome {
    /** The server accepted and sent the media. */
    Sent,

    /** The send failed, or its result is unknown; the same send may be retried. */
    Failed,

    /** The server answered with a definite failure for this send. */
    ServerRejected,

    /** The session changed or another chat was opened before the send finished. */
    Abandoned,
}
