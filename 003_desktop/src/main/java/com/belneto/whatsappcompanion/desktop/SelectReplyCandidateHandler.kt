/*
 * Exposes DesktopChatState.selectReplyCandidate as a (ReplyCandidate) -> Unit function value and
 * hands the chosen candidate over unchanged.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ReplyCandidate

internal class SelectReplyCandidateHandler(
    private val state: DesktopChatState,
) : (ReplyCandidate) -> Unit {
    override fun invoke(candidate: ReplyCandidate) {
        state.selectReplyCandidate(candidate)
    }
}
