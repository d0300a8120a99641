package com.belneto.whatsappcompanion

/**
 * Pure list updates for optimistic sends and live message changes. Everything here takes the
 * current list in and returns the next list out.
 */

/**
 * Reconcile a finished optimistic send. On [ComposerSendState.Sent] with a [refreshed] list, the
 * echo counts as settled when the refreshed list holds more outbound messages with [text] than
 * [priorSameText]; the refreshed list is then merged with the remaining local echoes. Without a
 * refreshed list the echo's status is cleared in place. Any other state marks the echo failed.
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
            if (refreshed != null) {
                val nowSameText = refreshed.count { it.isOutbound && it.originalText == text }
                // Strictly greater: an unchanged count means the server copy hasn't shown up yet.
                // Example: prior 2, refreshed 3 proves it; refreshed 2 leaves the echo to
                // survivingEchoes.
                val proved = nowSameText > priorSameText
                ReconciledSend(
                    messages = mergeFetchedKeepingLocalEchoes(
                        fetched = refreshed,
                        current = current,
                        settledEchoId = if (proved) echo.messageId else null,
                    ),
                    null,
                    status = "Sent",
                )
            } else {
                // No refreshed list to merge against: keep the echo and clear its status.
                val cleared = current.map { message ->
                    if (message.messageId == echo.messageId) message.copy(sendStatus = null) else message
                }
                ReconciledSend(messages = cleared, null, status = "Sent")
            }
        }
        is ComposerSendState.Failed -> ReconciledSend(
            messages = markLocalEchoFailed(current, echo.messageId),
            null,
            status = "Send failed: ${sendState.message}",
        )
        // Any other state is unexpected here; the echo is marked failed.
        else -> ReconciledSend(
            messages = markLocalEchoFailed(current, echo.messageId),
            null,
            status = "Send failed: unexpected send state",
        )
    }
}

/**
 * Flip one specific [ChatMessage] to failed in place, identified by its own
 * [ChatMessage.messageId].
 */
fun markLocalEchoFailed(current: List<ChatMessage>, echoId: String): List<ChatMessage> {
    // An unknown echoId leaves the list unchanged.
    return current.map { if (it.messageId == echoId) it.copy(sendStatus = "failed") else it }
}

/**
 * Replace the message list with a fresh fetch, re-appending the local echoes that
 * [survivingEchoes] keeps. The echo with [settledEchoId], if given, is dropped from [current]
 * first so it is not re-appended next to its server copy.
 */
fun mergeFetchedKeepingLocalEchoes(
    fetched: List<ChatMessage>,
    current: List<ChatMessage>,
    settledEchoId: String? = null,
): List<ChatMessage> {
    val effectiveCurrent = if (settledEchoId != null) {
        current.filterNot { it.messageId == settledEchoId }
    } else {
        current
    }
    // Fetched order comes first; surviving echoes follow in their order from current.
    return fetched + survivingEchoes(effectiveCurrent, fetched)
}

/**
 * Decide whether the live [newMessages] contain something [current] hasn't absorbed yet,
 * skipping any message id in [missingFromFetch].
 */
fun detectLiveChange(
    newMessages: List<ChatMessage>,
    current: List<ChatMessage>,
    missingFromFetch: Set<String>,
): Boolean {
    // Uses full equality, not just the id, so a message whose fields changed under the same id
    // still counts as a change. Empty newMessages gives false.
    return newMessages.any { message ->
        !missingFromFetch.contains(message.messageId) &&
            current.none { it.messageId == message.messageId && it == message }
    }
}

/**
 * The `local-` echoes in [current] that [fetched] doesn't yet account for: an echo survives while
 * the fetch holds no more outbound messages with its text than [current] already has as
 * non-local outbound messages.
 */
fun survivingEchoes(
    current: List<ChatMessage>,
    fetched: List<ChatMessage>,
): List<ChatMessage> {
    return current.filter { message ->
        if (!message.messageId.startsWith("local-")) return@filter false
        val fetchedSameText = fetched.count { it.isOutbound && it.originalText == message.originalText }
        val knownSameText = current.count {
            !it.messageId.startsWith("local-") && it.isOutbound && it.originalText == message.originalText
        }
        // All echoes sharing a text are judged by the same counts, so one extra server copy drops
        // every echo with that text. Example: current holds one non-local outbound "hi" and two
        // echoes of "hi"; a fetch with one "hi" keeps both, a fetch with two drops both.
        fetchedSameText <= knownSameText
    }
}

/**
 * Update the set of message ids known to be missing from a fetch: ids in [fetchedIds] are
 * removed, and ids of [newMessages] not in [fetchedIds] are added.
 */
fun nextMissingFromFetch(
    current: Set<String>,
    fetchedIds: Set<String>,
    newMessages: List<ChatMessage>,
): Set<String> {
    val next = current.toMutableSet()
    next.removeAll(fetchedIds)
    // A live id stays in the set until a later fetch contains it.
    newMessages.filterNot { fetchedIds.contains(it.messageId) }.forEach { next.add(it.messageId) }
    return next
}
