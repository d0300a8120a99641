/*
 * Runs the desktop message-forwarding flow as extensions on DesktopChatState: opening a session
 * and loading its targets, editing selection, note and translate flag, submitting, then polling AI
 * follow-up status per target. Network work runs on Dispatchers.IO inside scope, and each
 * coroutine captures sessionEpoch and forwardRequestGeneration so it writes back to forwardSession
 * only if neither has changed; a cancel, reopen or retry therefore silently drops stale results.
 * The expected order is openForward, toggleForwardTarget, submitForward, then applyForwardOutcome,
 * which may start polling, with retryFailedForward rebuilding the session and resubmitting. When
 * set, the injected loaders and poster replace the network calls.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ForwardAiStatus
import com.belneto.whatsappcompanion.ForwardHttpOutcome
import com.belneto.whatsappcompanion.ForwardPostBody
import com.belneto.whatsappcompanion.ForwardTargetResultDto
import com.belneto.whatsappcompanion.fetchAiChannelBots
import com.belneto.whatsappcompanion.fetchAiChannelFloreChatIds
import com.belneto.whatsappcompanion.fetchFloreContacts
import com.belneto.whatsappcompanion.fetchInboxPages
import com.belneto.whatsappcompanion.mapForwardResultsToTargets
import com.belneto.whatsappcompanion.postForward
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bumping the generation invalidates every coroutine that captured the old value, so their results
 * are discarded when they resume.
 */
internal fun DesktopChatState.resetForwardSession() {
    forwardRequestGeneration += 1
    forwardSession = null
}

/**
 * Cancelling is only a reset, and any in-flight load, submit or poll stops touching the state.
 */
internal fun DesktopChatState.cancelForward() {
    resetForwardSession()
}

internal fun DesktopChatState.openForward(message: ChatMessage) {
    // An ineligible message or missing auth leaves any existing session untouched.
    if (!shouldShowDesktopForwardAction(message)) return
    val config = authConfig ?: return
    forwardRequestGeneration += 1
    val generation = forwardRequestGeneration
    val epoch = sessionEpoch
    // Prefers the open chat's id over the message's own chatId; if both are blank the context is
    // null.
    val historyContext = selectedChat?.chatId?.takeIf { it.isNotBlank() }
        ?: message.chatId.takeIf { it.isNotBlank() }
    // The session starts in loading state with no targets; its clientRequestId is reused by a full
    // retry and replaced by a partial one.
    forwardSession = DesktopForwardSession(
        source = message,
        historyContextChatId = historyContext,
        clientRequestId = UUID.randomUUID().toString(),
        translateBeforeSend = false,
        loadingTargets = true,
        generation = generation,
    )
    scope.launch {
        try {
            // Eligibility is fetched only when the message does not already carry forwardAllowed.
            if (shouldQueryForwardEligibility(message)) {
                val eligibility = withContext(Dispatchers.IO) {
                    forwardEligibilityLoader?.invoke(config, message.messageId)
                        ?: com.belneto.whatsappcompanion.fetchForwardEligibility(config, message.messageId)
                }
                // Rechecked after the suspension because the user may have closed or reopened the
                // dialog meanwhile.
                if (epoch != sessionEpoch || generation != forwardRequestGeneration) return@launch
                // A blocked source never loads targets; a null or blank reason becomes
                // "unsupported_forward_source".
                if (!eligibility.forwardAllowed) {
                    val current = forwardSession ?: return@launch
                    forwardSession = current.copy(
                        availableTargets = emptyList(),
                        loadingTargets = false,
                        targetsLoadError = eligibility.forwardBlockReason?.trim()
                            ?.takeIf { it.isNotBlank() }
                            ?: "unsupported_forward_source",
                    )
                    return@launch
                }
            }
            val targets = withContext(Dispatchers.IO) { loadForwardTargets(config) }
            if (epoch != sessionEpoch || generation != forwardRequestGeneration) return@launch
            val current = forwardSession ?: return@launch
            // Guards against a session that was replaced but kept the same global generation
            // value.
            if (current.generation != generation) return@launch
            forwardSession = current.copy(
                availableTargets = targets,
                loadingTargets = false,
                targetsLoadError = null,
            )
        } catch (_: Exception) {
            // Any failure in eligibility or target loading ends loading with "forward_failed",
            // again only if the session is still current.
            if (epoch != sessionEpoch || generation != forwardRequestGeneration) return@launch
            val current = forwardSession ?: return@launch
            forwardSession = current.copy(
                availableTargets = emptyList(),
                loadingTargets = false,
                targetsLoadError = "forward_failed",
            )
        }
    }
}

/**
 * Gathers targets from local chats, then up to five inbox pages, own bots, then contacts; the
 * LinkedHashMap keeps that order, and because the first entry per chatId wins, a local chat's
 * option beats a remote one with the same id.
 */
internal fun DesktopChatState.loadForwardTargets(config: AuthConfig): List<ForwardTargetOption> {
    // An injected loader's list is returned as is, without deduplication.
    forwardTargetLoader?.invoke(config)?.let { return it }
    val seen = LinkedHashMap<String, ForwardTargetOption>()
    chats.forEach { chat -> putForwardTarget(seen, chat.toForwardTargetOption()) }
    // Each remote source is best effort; a failing one leaves the targets gathered so far.
    try {
        fetchInboxPages(config, pages = 5)
            .items.forEach { chat -> putForwardTarget(seen, chat.toForwardTargetOption()) }
    } catch (_: Exception) {
    }
    try {
        // If the binding map fails to load it is empty, so no bot resolves a chat id and none are
        // added, while contacts are still tried.
        val floreByBot = try {
            fetchAiChannelFloreChatIds(config)
        } catch (_: Exception) {
            emptyMap()
        }
        fetchAiChannelBots(config).drafts.forEach { draft ->
            val chatId = boundOwnBotChatId(floreByBot, draft.id) ?: return@forEach
            // A blank draft name falls back to the draft id.
            putForwardTarget(
                seen,
                ForwardTargetOption(
                    chatId,
                    draft.name.ifBlank { draft.id },
                    "flore",
                    "chat",
                    false,
                    true,
                    false,
                    false,
                    true,
                ),
            )
        }
    } catch (_: Exception) {
    }
    try {
        fetchFloreContacts(config).forEach { c ->
            val chatId = c.floreChatId ?: return@forEach
            putForwardTarget(
                seen,
                ForwardTargetOption(chatId, c.displayName, "flore", "chat", false, true, false, false, false),
            )
        }
    } catch (_: Exception) {
    }
    return seen.values.toList()
}

private fun putForwardTarget(
    seen: LinkedHashMap<String, ForwardTargetOption>,
    option: ForwardTargetOption,
) {
    // Options with a blank chatId are never offered.
    if (option.chatId.isBlank()) return
    seen.putIfAbsent(option.chatId, option)
}

/**
 * Search still works after submit, unlike note and translate edits, which are locked once
 * submitted.
 */
internal fun DesktopChatState.setForwardSearch(query: String) {
    val session = forwardSession ?: return
    forwardSession = session.copy(searchQuery = query)
}

internal fun DesktopChatState.setForwardNote(note: String) {
    val session = forwardSession ?: return
    if (session.submitted) return
    forwardSession = session.copy(note = note)
}

internal fun DesktopChatState.setForwardTranslate(enabled: Boolean) {
    val session = forwardSession ?: return
    if (session.submitted) return
    // When the toggle is not offered for this source and selection, the flag is forced to false
    // whatever was requested.
    if (!shouldOfferTranslateToggle(session.source, session.selectedTargets)) {
        forwardSession = session.copy(translateBeforeSend = false)
        return
    }
    forwardSession = session.copy(translateBeforeSend = enabled)
}

internal fun DesktopChatState.toggleForwardTarget(target: ForwardTargetOption) {
    val session = forwardSession ?: return
    // Selection is frozen while submitting as well as after.
    if (session.submitted || session.submitting) return
    val isSelected = session.selectedTargets.any { it.chatId == target.chatId }
    // A selected target is removed by chatId; an unselected one is added only if
    // canAddForwardTarget allows it, otherwise nothing changes.
    val nextSelected = when {
        isSelected -> session.selectedTargets.filterNot { it.chatId == target.chatId }
        canAddForwardTarget(session.selectedTargets, target) ->
            session.selectedTargets + target
        else -> session.selectedTargets
    }
    // Clears a true flag left over from a selection that offered translation, so it is not sent
    // for one that doesn't.
    val translateNext = if (shouldOfferTranslateToggle(session.source, nextSelected)) {
        session.translateBeforeSend
    } else {
        false
    }
    forwardSession = session.copy(
        selectedTargets = nextSelected,
        translateBeforeSend = translateNext,
    )
}

internal fun DesktopChatState.submitForward() {
    val session = forwardSession ?: return
    val config = authConfig ?: return
    if (session.submitting || session.submitted) return
    if (session.selectedTargets.isEmpty()) return
    val generation = session.generation
    val epoch = sessionEpoch
    // The body is a snapshot of the session; a blank sourceKind becomes "message" and a
    // whitespace-only note becomes null.
    val body = ForwardPostBody(
        sourceMessageId = session.source.messageId,
        sourceKind = session.source.sourceKind?.takeIf { it.isNotBlank() } ?: "message",
        historyContextChatId = session.historyContextChatId,
        targetChatIds = session.selectedTargets.map { it.chatId },
        translateBeforeSend = session.translateBeforeSend,
        clientRequestId = session.clientRequestId,
        note = session.note.trim().takeIf { it.isNotEmpty() },
    )
    // Marking submitting before launching makes a second call return at the guard above.
    forwardSession = session.copy(submitting = true, requestError = null)
    scope.launch {
        val outcome = try {
            withContext(Dispatchers.IO) {
                forwardPoster?.invoke(config, body) ?: postForward(config, body)
            }
        } catch (_: Exception) {
            // A thrown error becomes an outcome with status 0 and no rows, which
            // presentForwardOutcome turns into a request-level error.
            ForwardHttpOutcome(0, emptyList(), requestError = "forward_failed")
        }
        applyForwardOutcome(epoch, generation, outcome, body.targetChatIds)
    }
}

private fun DesktopChatState.applyForwardOutcome(
    epoch: Int,
    generation: Int,
    outcome: ForwardHttpOutcome,
    requestedIds: List<String>,
) {
    // A stale outcome is dropped without clearing submitting, since its session has already been
    // replaced.
    if (epoch != sessionEpoch || generation != forwardRequestGeneration) return
    val current = forwardSession ?: return
    if (current.generation != generation) return
    val presented = presentForwardOutcome(outcome, requestedIds)
    // The session counts as submitted even on a request error; retryFailedForward treats empty
    // results as a whole-request failure.
    forwardSession = current.copy(
        submitting = false,
        submitted = true,
        results = presented.results,
        requestError = presented.requestError,
    )
    // Polling starts only when some row has a non-terminal AI status.
    pollForwardAiUntilFinal(epoch, generation)
}

private fun DesktopChatState.pollForwardAiUntilFinal(epoch: Int, generation: Int) {
    val session = forwardSession ?: return
    if (!shouldPollForwardAi(session.results)) return
    val config = authConfig ?: return
    // The budget runs from this moment and each round waits first; with a 10000 ms budget and 2000
    // ms interval, about five refresh rounds run.
    val started = System.currentTimeMillis()
    scope.launch {
        while (System.currentTimeMillis() - started < forwardPollBudgetMs) {
            delay(forwardPollIntervalMs)
            if (epoch != sessionEpoch || generation != forwardRequestGeneration) return@launch
            val current = forwardSession ?: return@launch
            if (current.generation != generation || !shouldPollForwardAi(current.results)) return@launch
            // Rows are refreshed one after another; rows without AI or already terminal are kept
            // unchanged.
            val refreshed = current.results.map { row ->
                val ai = row.ai
                if (ai == null || isTerminalAiStatus(ai.status)) {
                    row
                } else {
                    // A failed refresh keeps the row as it was until the next round.
                    val next = try {
                        withContext(Dispatchers.IO) {
                            val loader = forwardAiStatusLoader
                            if (loader != null) loader.invoke(config, row) else refreshForwardAiStatus(config, row)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        null
                    }
                    if (next == null) row else row.copy(ai = next)
                }
            }
            // Rechecked because the refresh calls suspend and the session may have moved on.
            if (epoch != sessionEpoch || generation != forwardRequestGeneration) return@launch
            val live = forwardSession ?: return@launch
            if (live.generation != generation) return@launch
            forwardSession = live.copy(results = refreshed)
            // Stops early once every AI status is terminal.
            if (!shouldPollForwardAi(refreshed)) return@launch
        }
    }
}

/**
 * A bot row with a job id is refreshed through its attachment; otherwise the row's sendId is used;
 * with neither, null leaves the row unchanged.
 */
private fun refreshForwardAiStatus(
    config: AuthConfig,
    row: com.belneto.whatsappcompanion.ForwardTargetResultDto,
): com.belneto.whatsappcompanion.ForwardAiStatus? {
    val ai = row.ai ?: return null
    val jobId = ai.jobId?.trim().orEmpty()
    if (ai.kind == "bot" && jobId.isNotEmpty()) {
        return com.belneto.whatsappcompanion.fetchForwardAiAttachment(config, jobId)
    }
    val messageId = row.sendId?.trim().orEmpty()
    if (messageId.isEmpty()) return null
    return com.belneto.whatsappcompanion.fetchForwardAssistantResult(config, messageId)
}

internal fun DesktopChatState.retryFailedForward() {
    val session = forwardSession ?: return
    if (!session.submitted || session.submitting) return
    // Empty results mean the whole request failed, so the same targets and clientRequestId are
    // resubmitted under a new generation.
    if (session.results.isEmpty()) {
        forwardRequestGeneration += 1
        val generation = forwardRequestGeneration
        forwardSession = session.copy(
            submitted = false,
            results = emptyList(),
            requestError = null,
            generation = generation,
        )
        submitForward()
        return
    }
    // A target counts as failed if it has no result row, its send was not ok, or its AI ended in a
    // terminal status other than "done".
    val failedOptions = session.selectedTargets.filter { target ->
        val result = session.results.firstOrNull { it.chatId == target.chatId }
        result == null || !result.ok ||
            (isTerminalAiStatus(result.ai?.status) && result.ai?.status != "done")
    }
    if (failedOptions.isEmpty()) return
    forwardRequestGeneration += 1
    val generation = forwardRequestGeneration
    // A fresh session holds only the failed targets, with a new clientRequestId and translation
    // off; search and earlier results are not carried over.
    forwardSession = DesktopForwardSession(
        source = session.source,
        historyContextChatId = session.historyContextChatId,
        clientRequestId = UUID.randomUUID().toString(),
        availableTargets = session.availableTargets,
        selectedTargets = failedOptions,
        note = session.note,
        translateBeforeSend = false,
        generation = generation,
    )
    // submitForward reads the session just built, so its guards pass with submitted false.
    submitForward()
}

internal fun visibleForwardTargets(session: DesktopForwardSession): List<ForwardTargetOption> =
    session.availableTargets.filter { matchesForwardSearch(it, session.searchQuery) }

internal fun forwardResultFor(session: DesktopForwardSession, chatId: String): ForwardTargetResultDto? =
    session.results.firstOrNull { it.chatId == chatId }

internal fun showsPerTargetForwardLines(session: DesktopForwardSession): Boolean =
    session.submitted && session.results.isNotEmpty()

/**
 * Rows with a blank chatId are ignored; with none left, the request error is used, defaulting to
 * "forward_failed", and otherwise any request error is dropped and rows are matched to the
 * requested ids.
 */
internal fun presentForwardOutcome(
    outcome: ForwardHttpOutcome,
    requestedIds: List<String>,
): ForwardPresentation {
    val hasTargetRows = outcome.results.any { it.chatId.isNotBlank() }
    if (!hasTargetRows) {
        return ForwardPresentation(
            results = emptyList(),
            requestError = outcome.requestError?.trim()?.takeIf { it.isNotBlank() } ?: "forward_failed",
        )
    }
    val normalized = outcome.results.filter { it.chatId.isNotBlank() }
    return ForwardPresentation(
        results = mapForwardResultsToTargets(requestedIds, normalized),
        requestError = null,
    )
}

/**
 * A null flag means the message itself does not say, so the server must be asked.
 */
internal fun shouldQueryForwardEligibility(message: ChatMessage): Boolean =
    message.forwardAllowed == null

/**
 * Rows with no AI status need no polling.
 */
internal fun shouldPollForwardAi(results: List<ForwardTargetResultDto>): Boolean =
    results.any { row ->
        val status = row.ai?.status
        status != null && !isTerminalAiStatus(status)
    }

/**
 * A bound chat id is trimmed; a missing or blank binding yields null.
 */
internal fun boundOwnBotChatId(bindings: Map<String, String>, botId: String): String? =
    bindings[botId]?.trim()?.takeIf { it.isNotEmpty() }
