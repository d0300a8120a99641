/*
 * Sealed states of the reply composer, so a when expression over them must cover all six.
 */
package com.belneto.whatsappcompanion

sealed interface ReplyComposerState {
    data object Idle : ReplyComposerState
    data object Generating : ReplyComposerState
    data class CandidatesReady(val candidates: ReplyCandidates) : ReplyComposerState
    data object Sending : ReplyComposerState
    data class Sent(val sendId: String) : ReplyComposerState
    /**
     * Candidates are nullable, so a failure may carry earlier candidates or none.
     */
    data class Failed(
        val message: String,
        val candidates: ReplyCandidates?,
    ) : ReplyComposerState
}
