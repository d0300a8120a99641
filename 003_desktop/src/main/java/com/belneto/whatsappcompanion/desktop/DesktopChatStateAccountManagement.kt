/*
 * Manages the account list and Telegram sign-in for the desktop chat state by launching coroutines
 * on its scope, doing network calls on the IO dispatcher and writing results back into state
 * fields. Each operation records sessionEpoch and authConfig when it starts and publishes only
 * while isCurrentSession still holds, so a sign-out or config change makes late replies from older
 * requests no-ops. Busy flags and id sets block duplicate starts, and they are released in finally
 * blocks only for the current session. Loading the accounts triggers a concurrent staging probe,
 * and a successful adopt, disconnect, history delete or Telegram connect reloads the accounts.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.adoptStaging
import com.belneto.whatsappcompanion.fetchAccountSessions

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sixty polls with a two-second wait after each pending reply give a login about two minutes
 * before it times out, not counting request time.
 */
private const val TELEGRAM_LOGIN_POLL_ATTEMPTS = 60
private const val TELEGRAM_LOGIN_POLL_INTERVAL_MS = 2_000L

/**
 * Only one load runs at a time: a second call while loadingAccountSessions is set returns at once
 * and starts nothing.
 */
internal fun DesktopChatState.loadAccountSessions() {
    val config = authConfig ?: return
    if (loadingAccountSessions) return
    val epoch = sessionEpoch
    loadingAccountSessions = true
    accountSessionsError = null
    // Reloading the account list also clears any earlier adopt outcome.
    adoptStagingResult = null
    adoptStagingError = null
    scope.launch {
        try {
            val loaded = withContext(Dispatchers.IO) { fetchAccountSessions(config) }
            // A reply that arrives after the epoch or config has changed is dropped, so it cannot
            // replace the accounts of a newer session.
            if (!isCurrentSession(epoch, config)) return@launch
            accountSessions = loaded
            // Probe the loaded sessions for staged history.
            loadStagingPresence()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally and is not shown to the
            // user as a load error.
            throw error
        } catch (error: Exception) {
            if (!isCurrentSession(epoch, config)) return@launch
            accountSessionsError = userFacingDialogError(error, "Something went wrong. Please try again.")
            status = "Account list load failed"
        } finally {
            // The flag is cleared only for the session that set it and is left untouched once the
            // epoch or config has moved on.
            if (isCurrentSession(epoch, config)) loadingAccountSessions = false
        }
    }
}

internal fun DesktopChatState.loadStagingPresence() {
    val config = authConfig ?: return
    val epoch = sessionEpoch
    // Only the latest probe batch may publish, so a slower overlapping batch
    // cannot overwrite a fresher result.
    val requestId = ++stagingPresenceRequestId
    val candidates = stagingProbeCandidates(accountSessions)
    // requestId has already been bumped, so any batch still running fails its check and cannot
    // overwrite this empty set.
    if (candidates.isEmpty()) {
        sessionsWithStaging = emptySet()
        return
    }
    scope.launch {
        // Every candidate is probed concurrently and sessions whose probe returns null are
        // dropped; there is no catch, so one failing probe ends the batch without publishing.
        val withStaging = candidates
            .map { session ->
                async { findSessionWithChats(session, config) }
            }
            .awaitAll()
            .filterNotNull()
            .toSet()
        if (!isCurrentSession(epoch, config) || requestId != stagingPresenceRequestId) return@launch
        sessionsWithStaging = withStaging
    }
}

/**
 * Adopts the staged history of [sourceSessionId] into [targetSessionId].
 * The outcome is reported through adoptStagingResult/adoptStagingError.
 */
internal fun DesktopChatState.adoptStaging(sourceSessionId: String, targetSessionId: String) {
    val config = authConfig ?: return
    val source = sourceSessionId.trim()
    val target = targetSessionId.trim()
    // Ids are trimmed, blank ids are ignored, and adoptStagingBusy allows only one adopt at a
    // time.
    if (source.isEmpty() || target.isEmpty() || adoptStagingBusy) return
    val epoch = sessionEpoch
    adoptStagingBusy = true
    adoptStagingError = null
    adoptStagingResult = null
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                // The three-argument call resolves to the imported top-level adoptStaging, not
                // this extension, and it takes the target before the source.
                adoptStaging(config, target, source)
            }
            if (!isCurrentSession(epoch, config)) return@launch
            status = "Staging history adopted. Refreshing accounts..."
            // Reload the account list after the adopt. The reload clears any earlier outcome, so
            // this one is set after it.
            loadAccountSessions()
            adoptStagingResult = result
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!isCurrentSession(epoch, config)) return@launch
            adoptStagingError = userFacingDialogError(error, "Something went wrong. Please try again.")
            status = "Adopt staging failed"
        } finally {
            // adoptStagingBusy is released only if the session is unchanged, as in the other
            // operations here.
            if (isCurrentSession(epoch, config)) adoptStagingBusy = false
        }
    }
}

internal fun DesktopChatState.disconnectAccount(sessionId: String) {
    val config = authConfig ?: return
    val normalizedSessionId = sessionId.trim()
    // The guard is per id, so different accounts can be disconnected at the same time, but the
    // same id cannot be disconnected twice at once.
    if (normalizedSessionId.isEmpty() || normalizedSessionId in disconnectingAccountIds) return
    val epoch = sessionEpoch
    // The set is replaced with a new one rather than changed in place; the finally block removes
    // the id the same way.
    disconnectingAccountIds = disconnectingAccountIds + normalizedSessionId
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                disconnectAccountSession(config, normalizedSessionId)
            }
            if (!isCurrentSession(epoch, config)) return@launch
            status = "Account disconnected. Refreshing accounts..."
            loadAccountSessions()
            loadChats(config, "Account disconnected. Loaded")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!isCurrentSession(epoch, config)) return@launch
            status = "Account disconnect failed: ${error.message ?: "Request failed"}"
        } finally {
            if (isCurrentSession(epoch, config)) {
                disconnectingAccountIds = disconnectingAccountIds - normalizedSessionId
            }
        }
    }
}

// Deletes the selected account's local history on the backend, then reloads
// the account list and chats.
internal fun DesktopChatState.deleteHistoryAccount(sessionId: String) {
    val config = authConfig ?: return
    val normalizedSessionId = sessionId.trim()
    // deletingHistoryAccountIds blocks a second delete for the same trimmed id while one is in
    // flight.
    if (normalizedSessionId.isEmpty() || normalizedSessionId in deletingHistoryAccountIds) return
    val epoch = sessionEpoch
    deletingHistoryAccountIds = deletingHistoryAccountIds + normalizedSessionId
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                deleteHistoryAccountSession(config, normalizedSessionId)
            }
            if (!isCurrentSession(epoch, config)) return@launch
            loadAccountSessions()
            loadChats(config)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!isCurrentSession(epoch, config)) return@launch
            status = "Account disconnect failed: ${error.message ?: "Request failed"}"
        } finally {
            if (isCurrentSession(epoch, config)) {
                deletingHistoryAccountIds = deletingHistoryAccountIds - normalizedSessionId
            }
        }
    }
}

internal fun DesktopChatState.openTelegramLogin(sessionId: String) {
    if (sessionId.isBlank()) return
    // Dismissing first cancels any running login job and bumps the request id, so a poll loop for
    // an earlier session stops before it can publish.
    dismissTelegramLogin()
    telegramLoginSessionId = sessionId
    telegramLoginStep = TelegramLoginStep.Phone
    telegramLoginError = null
}

internal fun DesktopChatState.dismissTelegramLogin() {
    // Bumping the id makes any running loop fail its operationId check even if it resumes before
    // the cancellation takes effect, and its finally block then leaves busy alone.
    telegramLoginRequestId++
    telegramLoginJob?.cancel()
    telegramLoginJob = null
    telegramLoginSessionId = null
    telegramLoginStep = TelegramLoginStep.Phone
    telegramLoginBusy = false
    telegramLoginError = null
    telegramLoginPhoneNumber = null
    telegramLoginPhoneCodeHash = null
}

internal fun DesktopChatState.submitTelegramLogin(
    phoneNumber: String? = null,
    code: String? = null,
    password: String? = null
) {
    val config = authConfig ?: return
    val sessionId = telegramLoginSessionId ?: return
    if (telegramLoginBusy) return
    // If no new phone number is given, the stored one is reused, so the code and password steps do
    // not have to send it again.
    val normalizedPhoneNumber = phoneNumber?.trim()?.takeIf(String::isNotEmpty)
        ?: telegramLoginPhoneNumber
    val normalizedCode = code?.trim()?.takeIf(String::isNotEmpty)
    val normalizedPassword = password?.trim()?.takeIf(String::isNotEmpty)
    val nextStep = determineTelegramLoginStep(
        phoneNumber = normalizedPhoneNumber,
        phoneCodeHash = telegramLoginPhoneCodeHash,
        code = normalizedCode,
        password = normalizedPassword
    )
    // The step worked out from the given fields must match the step the dialog is showing; on a
    // mismatch or Invalid an error is set and no request is sent.
    if (
        nextStep == TelegramLoginStep.Invalid ||
        nextStep != telegramLoginStep
    ) {
        telegramLoginError = "Complete the required Telegram login fields."
        return
    }
    val epoch = sessionEpoch
    // operationId marks this submit as the latest, and each later check compares it with
    // telegramLoginRequestId.
    val operationId = ++telegramLoginRequestId
    telegramLoginBusy = true
    telegramLoginError = null
    telegramLoginJob = scope.launch {
        try {
            // The request returns an id that the poll loop passes to pollTelegramLogin on each
            // attempt.
            val requestId = withContext(Dispatchers.IO) {
                requestTelegramLogin(
                    config = config,
                    sessionId = sessionId,
                    step = nextStep,
                    phoneNumber = normalizedPhoneNumber,
                    phoneCodeHash = telegramLoginPhoneCodeHash,
                    code = normalizedCode,
                    password = normalizedPassword
                )
            }
            repeat(TELEGRAM_LOGIN_POLL_ATTEMPTS) {
                // The checks run before and after each poll because the dialog may be dismissed,
                // reopened for another session or signed out while the IO call waits.
                if (
                    !isCurrentSession(epoch, config) ||
                    telegramLoginSessionId != sessionId ||
                    operationId != telegramLoginRequestId
                ) {
                    return@launch
                }
                val result = withContext(Dispatchers.IO) {
                    pollTelegramLogin(config, sessionId, requestId)
                }
                if (
                    !isCurrentSession(epoch, config) ||
                    telegramLoginSessionId != sessionId ||
                    operationId != telegramLoginRequestId
                ) {
                    return@launch
                }
                // Statuses are matched in lower case. connected, code_required and
                // password_required end the loop, pending and processing wait and poll again, and
                // any other status ends it with an error.
                when (result.status.lowercase()) {
                    "connected" -> {
                        telegramLoginSessionId = null
                        telegramLoginStep = TelegramLoginStep.Phone
                        telegramLoginPhoneNumber = null
                        telegramLoginPhoneCodeHash = null
                        status = "Telegram account connected. Refreshing accounts..."
                        loadAccountSessions()
                        loadChats(config, "Telegram connected. Loaded")
                        return@launch
                    }
                    "code_required" -> {
                        // Without a code hash the step stays at Phone with an error; otherwise the
                        // phone number and hash are kept so the code submit can send them.
                        val nextPhoneCodeHash = result.phoneCodeHash.orEmpty()
                        if (nextPhoneCodeHash.isBlank()) {
                            telegramLoginError = "Telegram login code hash is missing."
                        } else {
                            telegramLoginPhoneNumber = normalizedPhoneNumber
                            telegramLoginPhoneCodeHash = nextPhoneCodeHash
                            telegramLoginStep = TelegramLoginStep.Code
                        }
                        return@launch
                    }
                    "password_required" -> {
                        // The phone number and hash stay stored, so the password submit still
                        // sends them.
                        telegramLoginStep = TelegramLoginStep.Password
                        return@launch
                    }
                    "pending", "processing" -> delay(TELEGRAM_LOGIN_POLL_INTERVAL_MS)
                    else -> {
                        telegramLoginError =
                            result.error ?: "Telegram login failed with status: ${result.status}"
                        return@launch
                    }
                }
            }
            // Reached only after all sixty polls came back pending or processing, for example
            // sixty waits of two seconds each.
            if (
                isCurrentSession(epoch, config) &&
                telegramLoginSessionId == sessionId &&
                operationId == telegramLoginRequestId
            ) {
                telegramLoginError = "Telegram login timed out. Try again."
            }
        } catch (error: CancellationException) {
            // Cancellation from dismissTelegramLogin is rethrown and never shown as a login error.
            throw error
        } catch (error: Exception) {
            if (
                isCurrentSession(epoch, config) &&
                telegramLoginSessionId == sessionId &&
                operationId == telegramLoginRequestId
            ) {
                telegramLoginError = userFacingDialogError(error, "Telegram login failed.")
            }
        } finally {
            // A newer submit or dismiss has already reset these fields, so they are cleared only
            // when this operation is still the latest one.
            if (isCurrentSession(epoch, config) && operationId == telegramLoginRequestId) {
                telegramLoginBusy = false
                telegramLoginJob = null
            }
        }
    }
}

/**
 * Both the epoch and the config, compared with equals, must still match the values captured when
 * the operation started.
 */
private fun DesktopChatState.isCurrentSession(epoch: Int, config: AuthConfig): Boolean =
    epoch == sessionEpoch && authConfig == config
