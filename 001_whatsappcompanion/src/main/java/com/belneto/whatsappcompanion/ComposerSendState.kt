package com.belneto.whatsappcompanion

/**
 * The composer's send lifecycle, as one closed type.
 */
sealed interface ComposerSendState {

    /** Nothing in flight. The composer's start state. */
    data object Idle : ComposerSendState

    /** Checking the session before a preview is built. */
    data object CheckingSession : ComposerSendState

    /** Building the send preview. */
    data object PreviewLoading : ComposerSendState

    /** The preview exists and is ready to send. */
    data class PreviewReady(val preview: SendPreview) : ComposerSendState

    /** The send was enqueued under [sendId] with the given [preview]. */
    data class Enqueued(val sendId: String, val preview: SendPreview) : ComposerSendState

    /** The send is in progress. */
    data object Sending : ComposerSendState

    /** The send identified by [sendId] went out. */
    data class Sent(val sendId: String) : ComposerSendState

    /**
     * The send failed with [message]; [preview], when present, is the preview it belonged to.
     * [resultUnknown] stays false unless the caller sets it.
     */
    data class Failed(
        val message: String,
        val preview: SendPreview?,
        val resultUnknown: Boolean = false,
    ) : ComposerSendState
}
