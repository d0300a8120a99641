/*
 * Drives the WhatsApp phone-number pairing dialog for the desktop chat state. The entry points
 * move a shared pairing flow between stages, and submit or takeover confirmation launch one
 * coroutine. That coroutine creates a session if needed, requests a pairing code, polls for it,
 * then polls account sessions until the target session reports connected. Each launch bumps an
 * operation id and captures the session epoch and auth config. After every suspending call the job
 * rechecks these, so results from a superseded request, a changed sign-in or an Idle flow are
 * dropped without touching state.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.NumberLinkedElsewhereException
import com.belneto.whatsappcompanion.createWhatsAppSession
import com.belneto.whatsappcompanion.fetchAccountSessions
import com.belneto.whatsappcompanion.normalizeWhatsAppPairingPhone
import com.belneto.whatsappcompanion.pollPairingCode
import com.belneto.whatsappcompanion.requestPairingCode

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A blank or null id means the request will create a new session; for example "  " trims to "",
 * becomes null, and sets whatsappPairingCreatesSession to true.
 */
internal fun DesktopChatState.openWhatsAppPairing(sessionId: String?) {
    resetWhatsAppPairingState()
    whatsappPairingSessionId = sessionId?.trim().orEmpty().ifBlank { null }
    whatsappPairingCreatesSession = whatsappPairingSessionId == null
    whatsappPairingFlow.open()
}

internal fun DesktopChatState.dismissWhatsAppPairing() {
    resetWhatsAppPairingState()
}

internal fun DesktopChatState.submitWhatsAppPairing(
    phoneNumber: String,
    displayName: String?,
) {
    // A null result keeps the dialog on input with an error, and no request is launched.
    val phoneDigits = normalizeWhatsAppPairingPhone(phoneNumber)
    if (phoneDigits == null) {
        whatsappPairingFlow.inputError("请输入 6-15 位数字，包含国家码。")
        return
    }

    // Stored on the state because confirmWhatsAppPairingTakeover starts a request without passing
    // a phone number and reuses this one.
    whatsappPairingPhoneDigits = phoneDigits
    whatsappPairingFlow.request(false) {
        startWhatsAppPairingRequest(
            confirmTakeover = false,
            displayName = displayName,
        )
    }
}

internal fun DesktopChatState.confirmWhatsAppPairingTakeover() {
    // Sends a null display name; if the first attempt already created a session, its id is set, so
    // no second session is created.
    whatsappPairingFlow.request(true) {
        startWhatsAppPairingRequest(
            confirmTakeover = true,
            displayName = null,
        )
    }
}

internal fun DesktopChatState.cancelWhatsAppPairingTakeover() {
    whatsappPairingFlow.cancelTakeover()
}

internal fun DesktopChatState.retryWhatsAppPairing() {
    // Clears the previous code and expiry before the retry so an old code is not shown again.
    whatsappPairingCode = null
    whatsappPairingExpiresAt = null
    whatsappPairingFlow.retry()
}

internal fun DesktopChatState.expireWhatsAppPairingCode() {
    // Acts only while a code is shown or connecting. Bumping the operation id makes the running
    // job's next currency check fail even before the cancellation takes effect.
    if (whatsappPairingFlow.stage != PairingStage.ShowCode && whatsappPairingFlow.stage != PairingStage.Connecting) return
    whatsappPairingOperationId += 1
    whatsappPairingJob?.cancel()
    whatsappPairingJob = null
    whatsappPairingFlow.fail("配对码已过期。请手动重新获取。")
}

private fun DesktopChatState.startWhatsAppPairingRequest(
    confirmTakeover: Boolean,
    displayName: String?,
) {
    // Both preconditions fail the flow synchronously, without launching a job.
    val cfg = authConfig ?: run {
        whatsappPairingFlow.fail("Not signed in.")
        return
    }
    val phoneDigits = whatsappPairingPhoneDigits ?: run {
        whatsappPairingFlow.fail("Phone number is missing.")
        return
    }

    val requestEpoch = sessionEpoch
    whatsappPairingOperationId += 1
    val operationId = whatsappPairingOperationId
    // Only one pairing job runs at a time; a new request cancels the previous one.
    whatsappPairingJob?.cancel()
    whatsappPairingJob = scope.launch {
        try {
            var sessionId = whatsappPairingSessionId
            if (sessionId == null) {
                val created = withContext(Dispatchers.IO) {
                    createWhatsAppSession(cfg, displayName)
                }
                sessionId = created.sessionId
                // If the operation went stale during creation, the job exits before recording the
                // new session id.
                if (!whatsappPairingOperationIsCurrent(cfg, requestEpoch, operationId)) return@launch
                whatsappPairingSessionId = sessionId
                // From here on, retries and takeover reuse this session instead of creating
                // another.
                whatsappPairingCreatesSession = false
                loadAccountSessions()
            }

            val pairingRequest = withContext(Dispatchers.IO) {
                requestPairingCode(
                    config = cfg,
                    sessionId = sessionId,
                    phoneNumber = phoneDigits,
                    confirmTakeover = confirmTakeover,
                )
            }
            var code: String? = null
            var expiresAt: String? = null
            // Poll until the server has produced a pairing code or the poll budget is spent.
            var completedAttempts = 0
            while (shouldContinuePairingPoll(completedAttempts)) {
                if (!whatsappPairingOperationIsCurrent(cfg, requestEpoch, operationId)) return@launch
                val result = withContext(Dispatchers.IO) {
                    pollPairingCode(
                        config = cfg,
                        sessionId = sessionId,
                        requestId = pairingRequest.requestId,
                    )
                }
                completedAttempts += 1
                if (!whatsappPairingOperationIsCurrent(cfg, requestEpoch, operationId)) return@launch
                if (!result.pending) {
                    code = result.pairingCode
                    expiresAt = result.expiresAt
                    break
                }
                // Skips the delay after the final allowed attempt, so exhaustion reaches the
                // timeout check at once.
                if (shouldContinuePairingPoll(completedAttempts)) {
                    delay(WHATSAPP_PAIRING_POLL_INTERVAL_MS)
                }
            }

            // Covers both poll exhaustion and a non-pending result that carried no code.
            if (code.isNullOrBlank()) {
                whatsappPairingFlow.fail("配对请求超时。未自动重试，请手动重试。")
                return@launch
            }

            whatsappPairingCode = code
            whatsappPairingExpiresAt = expiresAt
            // The flow passes through ShowCode before Connecting; expireWhatsAppPairingCode
            // accepts either stage.
            whatsappPairingFlow.showCode()
            whatsappPairingFlow.connecting()

            var connectionAttempts = 0
            // With 60 attempts and a 2,000 ms interval, and no delay after the last attempt,
            // waiting lasts about 59 × 2 s = 118 s plus request time.
            while (connectionAttempts < WHATSAPP_CONNECTION_POLL_ATTEMPTS) {
                if (!whatsappPairingOperationIsCurrent(cfg, requestEpoch, operationId)) return@launch
                val sessions = withContext(Dispatchers.IO) {
                    fetchAccountSessions(cfg)
                }
                connectionAttempts += 1
                if (!whatsappPairingOperationIsCurrent(cfg, requestEpoch, operationId)) return@launch
                accountSessions = sessions
                // Only the session being paired counts; other connected sessions are ignored.
                val connected = sessions.firstOrNull { it.sessionId == sessionId }
                if (connected != null && isAccountConnected(connected)) {
                    whatsappPairingFlow.done()
                    status = "WhatsApp account connected. Refreshing chats..."
                    loadAccountSessions()
                    loadChats(cfg, "WhatsApp connected. Loaded")
                    return@launch
                }
                if (connectionAttempts < WHATSAPP_CONNECTION_POLL_ATTEMPTS) {
                    delay(WHATSAPP_PAIRING_POLL_INTERVAL_MS)
                }
            }

            whatsappPairingFlow.fail("等待 WhatsApp 连接超时。未自动重试，请手动重试。")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: NumberLinkedElsewhereException) {
            if (!whatsappPairingOperationIsCurrent(cfg, requestEpoch, operationId)) return@launch
            if (confirmTakeover) {
                whatsappPairingFlow.fail(userFacingDialogError(error, "WhatsApp takeover failed."))
            } else {
                whatsappPairingFlow.requireTakeover(
                    userFacingDialogError(error, "This WhatsApp number is linked elsewhere."),
                )
            }
        } catch (error: Exception) {
            if (!whatsappPairingOperationIsCurrent(cfg, requestEpoch, operationId)) return@launch
            whatsappPairingFlow.fail(userFacingDialogError(error, "WhatsApp pairing failed."))
        } finally {
            // Clears the job reference only when no newer operation has replaced it; unlike the
            // currency helper, this check ignores the flow stage.
            if (requestEpoch == sessionEpoch && authConfig == cfg && operationId == whatsappPairingOperationId) {
                whatsappPairingJob = null
            }
        }
    }
}

private fun DesktopChatState.whatsappPairingOperationIsCurrent(
    config: AuthConfig,
    epoch: Int,
    operationId: Int,
): Boolean {
    // All four conditions must hold. A new sign-in, an epoch change, a newer operation or an Idle
    // flow each mark the running job as stale.
    return epoch == sessionEpoch &&
        authConfig == config &&
        operationId == whatsappPairingOperationId &&
        whatsappPairingFlow.stage != PairingStage.Idle
}

/**
 * The same interval serves both pairing-code polling and connection polling.
 */
private const val WHATSAPP_PAIRING_POLL_INTERVAL_MS = 2_000L
private const val WHATSAPP_CONNECTION_POLL_ATTEMPTS = 60
