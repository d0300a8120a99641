/*
 * Models each stage of a composer's send as a sealed set of states, so a when over them must
 * handle every case; later states carry the preview or the send id.
 */
package com.belneto.whatsappcompanion

internal sealed interface ComposerSendState {
    data object Idle : ComposerSendState
    data object CheckingSession : ComposerSendState
    data object PreviewLoading : ComposerSendState
    data class PreviewReady(val preview: SendPreview) : ComposerSendState
    data class Enqueued(val sendId: String, val preview: SendPreview) : ComposerSendState
    data object Sending : ComposerSendState
    data class Sent(val sendId: String) : ComposerSendState
    /**
     * preview is nullable, so a failure can be recorded with or without one, and resultUnknown
     * defaults to false.
     */
    data class Failed(
        val message: String,
        val preview: SendPreview?,
        val resultUnknown: Boolean = false,
    ) : ComposerSendState
}
