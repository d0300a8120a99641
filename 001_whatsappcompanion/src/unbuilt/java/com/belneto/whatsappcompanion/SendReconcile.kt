package com.belneto.whatsappcompanion

/**
 * Optimistic-send reconciliation.
 *
 * Given the terminal [sendState], the pre-send [current] thread, the server thread
 * [refreshed] after the send (null if the refresh failed), the optimistic [echo], the
 * outgoing [text], and how many outbound copies of this text existed BEFORE the send
 * [priorSameText], return the thread that should be drawn and the composer state to set.
 *
 * Contract:
 *  - Sent + refreshed: if the refreshed outbound copy-count for this text is NOT above
 *    [priorSameText], the echo is appended to [refreshed]; otherwise [refreshed] is used.
 *  - Sent + no refresh: return [current] unchanged. Notice "Sent", no text restored.
 *  - Failed + refreshed: replace with [refreshed]. Restore [text], refreshNotice "Send failed: <msg>".
 *  - Failed + no refresh: `current` without the echo, same "Send failed: <msg>" notice.
 *  - Any other state: "Send failed: unexpected send state"; still restore [text].
 */
fun reconcileOptimisticSend(
    sendState: ComposerSendState,
    current: List<ChatMessage>,
    refreshed: List<ChatMessage>?,
    echo: ChatMessage,
    text: String,
    priorSameText: Int,
): ReconciledSend {
    return when (sendState) {
        is ComposerSendState.Sent -> {
            val threads = if (refreshed != null) {
                // Example: with priorSameText 2, three outbound copies of this text in refreshed
                // mean the server already holds the send, so refreshed is used as is. Two copies
                // mean it hasn't arrived yet, so the echo is appended to keep the message visible.
                // Matching is by exact text, not by send.
                val serverHasIt = refreshed.count { it.isOutbound && it.originalText == text } > priorSameText
                if (serverHasIt) refreshed else refreshed + echo
            } else {
                // Background refresh threw: keep the full visible list, echo included.
                current
            }
            ReconciledSend(threads = threads, restoreText = null, refreshNotice = "Sent")
        }

        is ComposerSendState.Failed -> {
            // The echo is absent here unless the server thread contains it.
            val threads = refreshed ?: run {
                // Background refresh threw: remove this optimistic echo, preserving history.
                current.filterNot { it.messageId == echo.messageId }
            }
            ReconciledSend(
                threads = threads,
                restoreText = text,
                refreshNotice = "Send failed: ${sendState.message}"
            )
        }

        else -> {
            val threads = refreshed ?: run {
                // Background refresh threw: filter the optimistic echo.
                current.filterNot { it.messageId == echo.messageId }
            }
            ReconciledSend(
                threads = threads,
                restoreText = text,
                refreshNotice = "Send failed: unexpected send state"
            )
        }
    }
}

/**
 * True when some message in [newMessages] that is not listed in [missingFromFetch]
 * has no identical counterpart (same id and equal contents) in [current].
 */
fun detectLiveChange(
    newMessages: List<ChatMessage>,
    current: List<ChatMessage>,
    missingFromFetch: Set<String>,
): Boolean {
    return newMessages.any { live ->
        // Messages still missing from the fetch don't count as a change.
        if (live.messageId in missingFromFetch) return@any false
        // A known id with unequal contents, such as an edit, counts as a change, as does an id
        // absent from current. Empty newMessages yields false.
        current.none { it.messageId == live.messageId && it == live }
    }
}

/**
 * Which `local-` (optimistic send echo) messages in [current] survive a [fetched] thread:
 * an echo is kept iff the fetched thread's count of outbound messages with its text is
 * not above the count of non-local outbound messages with that text already in [current],
 * i.e. the server's copy hasn't arrived yet. Non-local messages are not returned.
 */
fun survivingEchoes(
    current: List<ChatMessage>,
    fetched: List<ChatMessage>,
): List<ChatMessage> {
    // Example: current holds one server "hi" and one local "hi" echo. One fetched outbound "hi"
    // gives 1 <= 1, so the echo is kept. A second fetched "hi" drops it.
    return current.filter { echo ->
        if (!echo.messageId.startsWith("local-")) return@filter false
        val fetchedSameText = fetched.count { it.isOutbound && it.originalText == echo.originalText }
        val knownSameText = current.count {
            !it.messageId.startsWith("local-") && it.isOutbound && it.originalText == echo.originalText
        }
        fetchedSameText <= knownSameText
    }
}

/**
 * Returns [current] without the ids in [fetchedIds], plus the ids of those
 * [newMessages] that the fetch did not return.
 */
fun nextMissingFromFetch(
    current: Set<String>,
    fetchedIds: Set<String>,
    newMessages: List<ChatMessage>,
): Set<String> {
    // The result is a copy, so the caller's set is not modified.
    val result = current.toMutableSet()
    result -= fetchedIds
    // Ids are removed before new ones are added, so an id found in fetchedIds never remains
    // missing.
    newMessages.filterNot { it.messageId in fetchedIds }.forEach { result += it.messageId }
    return result
}
