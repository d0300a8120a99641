/*
 * Runs the desktop login flows: Google browser sign-in, FloreId password, email one-time code,
 * manual config, saved-session restore and QR approval. Most flows store a retry closure through
 * beginLogin, snapshot sessionEpoch, do network work on Dispatchers.IO inside scope, and drop the
 * result if sessionEpoch changed meanwhile. Success goes through finishLogin, which saves the
 * session and calls loadChats; errors go through failLogin, which clears chat state and sets a
 * readable loginError. QR login also bumps qrLoginEpoch, so a newer attempt makes any older poll
 * loop stale.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun DesktopChatState.signInWithGoogle() {
    beginLogin { signInWithGoogle() }
    // Captured before launching; every resume point compares against it so a sign-out or newer
    // session discards this result.
    val epoch = sessionEpoch
    loadingChats = true
    scope.launch {
        // Declared outside try so the catch and finally blocks can test whether this coroutine
        // still owns googleBrowserSession.
        var browserSession: GoogleAuthBrowserSession? = null
        try {
            val session = withContext(Dispatchers.IO) {
                createGoogleBrowserSession()
            }
            browserSession = session
            // The session changed while the browser session was being created, so the new one is
            // cancelled rather than left open.
            if (epoch != sessionEpoch) {
                session.cancel()
                return@launch
            }
            // Only one pending browser session is kept; any earlier one is cancelled before being
            // replaced.
            googleBrowserSession?.cancel()
            googleBrowserSession = session
            loginWaitingForBrowser = true
            loginWaitStartedAtMillis = System.currentTimeMillis()
            // A failure to open the browser is ignored; reopenGoogleSignInBrowser can retry it
            // while the wait continues.
            runCatching { session.openBrowser() }
            val authCode = withContext(Dispatchers.IO) {
                awaitGoogleAuthCode(session)
            }
            val signedIn = withContext(Dispatchers.IO) {
                completeGoogleSignIn(authCode, session)
            }
            if (epoch != sessionEpoch) return@launch
            finishLogin(signedIn.config, signedIn.email)
        } catch (_: GoogleAuthCancelled) {
            // Only reset the wait when this launch still owns the session; if cancelGoogleSignIn
            // or a newer sign-in replaced it, that code already set the UI state.
            if (epoch == sessionEpoch && googleBrowserSession === browserSession) {
                resetLoginWait()
            }
        } catch (error: CancellationException) {
            // Rethrown so the generic Exception handler below does not swallow coroutine
            // cancellation.
            throw error
        } catch (error: Exception) {
            if (epoch != sessionEpoch) return@launch
            failLogin(error)
        } finally {
            // Identity check keeps an older coroutine from clearing a session started by a newer
            // sign-in.
            if (googleBrowserSession === browserSession) {
                googleBrowserSession = null
                if (epoch == sessionEpoch) {
                    loginWaitingForBrowser = false
                }
            }
        }
    }
}

fun DesktopChatState.reopenGoogleSignInBrowser() {
    googleBrowserSession?.let { session ->
        runCatching { session.openBrowser() }
    }
}

/**
 * Nulling the reference makes the finally block in signInWithGoogle see a different session, so it
 * leaves the state to resetLoginWait here.
 */
fun DesktopChatState.cancelGoogleSignIn() {
    googleBrowserSession?.cancel()
    googleBrowserSession = null
    resetLoginWait()
}

fun DesktopChatState.retryLastLogin() {
    // Reruns the closure saved by beginLogin, i.e. the last flow with its original arguments;
    // no-op if none was started.
    loginRetry?.invoke()
}

fun DesktopChatState.signInWithFloreId(floreId: String, password: String) {
    beginLogin { signInWithFloreId(floreId, password) }
    val epoch = sessionEpoch
    loadingChats = true
    scope.launch {
        try {
            val signedIn = withContext(Dispatchers.IO) {
                loginWithFloreId(floreId, password)
            }
            if (epoch != sessionEpoch) return@launch
            finishLogin(signedIn.config, signedIn.email)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (epoch != sessionEpoch) return@launch
            failLogin(error)
        }
    }
}

/**
 * Only requests the code; on success it sets emailOtpSent and stops loading, and
 * signInWithEmailOtp finishes the login.
 */
fun DesktopChatState.sendEmailLoginCode(email: String) {
    beginLogin { sendEmailLoginCode(email) }
    val epoch = sessionEpoch
    loadingChats = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) { requestEmailLoginOtp(email) }
            if (epoch != sessionEpoch) return@launch
            emailOtpSent = true
            loadingChats = false
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (epoch != sessionEpoch) return@launch
            failLogin(error)
        }
    }
}

fun DesktopChatState.signInWithEmailOtp(email: String, otpCode: String) {
    beginLogin { signInWithEmailOtp(email, otpCode) }
    val epoch = sessionEpoch
    loadingChats = true
    scope.launch {
        try {
            val signedIn = withContext(Dispatchers.IO) {
                loginWithEmailOtp(email, otpCode)
            }
            if (epoch != sessionEpoch) return@launch
            finishLogin(signedIn.config, signedIn.email)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (epoch != sessionEpoch) return@launch
            failLogin(error)
        }
    }
}

/**
 * Skips beginLogin, so loginRetry still points at the previous flow.
 */
fun DesktopChatState.loadManually(baseUrl: String, apiKey: String) {
    signedInEmail = null
    loginError = null
    loadChats(AuthConfig(baseUrl = baseUrl, apiKey = apiKey))
}

fun DesktopChatState.restoreSession() {
    // Does nothing once a config is active, so a restore cannot override a live login.
    if (authConfig != null) return
    val saved = DesktopSessionStore.load() ?: return
    signedInEmail = saved.email.orEmpty()
    // clearSessionOn401 lets loadChats discard a saved session the server rejects.
    loadChats(saved.config, clearSessionOn401 = true, successPrefix = "Session restored.")
}

fun DesktopChatState.beginQrLoginIfPackaged(
    packaged: Boolean = isDesktopPackagedDistribution(),
    transport: DesktopQrLoginTransport = HttpDesktopQrLoginTransport(),
    onApproved: (DesktopQrApproval) -> Unit = { finishQrLogin(it) },
) {
    // Starts QR login only in packaged builds and only if no QR state exists yet.
    if (!packaged || qrLogin != null) return
    startQrLogin(transport, onApproved)
}

fun DesktopChatState.refreshQrLogin(
    transport: DesktopQrLoginTransport = HttpDesktopQrLoginTransport(),
    onApproved: (DesktopQrApproval) -> Unit = { finishQrLogin(it) },
) {
    // Always starts a fresh attempt, which makes any running poll loop stale.
    startQrLogin(transport, onApproved)
}

private fun DesktopChatState.startQrLogin(
    transport: DesktopQrLoginTransport,
    onApproved: (DesktopQrApproval) -> Unit,
) {
    val epoch = sessionEpoch
    // Example: with qrLoginEpoch at 3 this attempt becomes 4; the loop holding 3 sees isStale at
    // its next check and exits.
    val qrEpoch = qrLoginEpoch + 1
    qrLoginEpoch = qrEpoch
    qrLogin = DesktopQrLoginUi.Loading
    scope.launch {
        try {
            val challenge = withContext(Dispatchers.IO) {
                transport.start()
            }
            if (isStale(epoch, qrEpoch)) return@launch
            var pollAfterMs = challenge.pollAfterMs
            var code = DesktopQrLoginUi.Code(
                payload = challenge.qrPayload,
                matrix = encodeQrMatrix(challenge.qrPayload),
                expired = false,
            )
            qrLogin = code
            while (true) {
                delay(pollAfterMs)
                // Staleness is rechecked after every suspension, since the delay or the status
                // call may outlast the attempt.
                if (isStale(epoch, qrEpoch)) return@launch
                val outcome = withContext(Dispatchers.IO) {
                    transport.status(challenge.loginId)
                }
                if (isStale(epoch, qrEpoch)) return@launch
                when (outcome) {
                    DesktopQrStatusResult.Pending -> {
                        pollAfterMs = challenge.pollAfterMs
                    }
                    is DesktopQrStatusResult.Approved -> {
                        qrLogin = null
                        onApproved(outcome.approval)
                        return@launch
                    }
                    DesktopQrStatusResult.Expired -> {
                        // The expired code keeps its payload and matrix but is flagged expired;
                        // polling stops until refreshQrLogin is called.
                        code = code.copy(expired = true)
                        qrLogin = code
                        return@launch
                    }
                    DesktopQrStatusResult.Denied -> {
                        qrLogin = DesktopQrLoginUi.Denied
                        return@launch
                    }
                    DesktopQrStatusResult.Consumed -> {
                        qrLogin = DesktopQrLoginUi.UsedElsewhere
                        return@launch
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (isStale(epoch, qrEpoch)) return@launch
            // Errors become a QR error state instead of loginError, leaving the other login forms
            // untouched.
            qrLogin = DesktopQrLoginUi.Error(humanizeLoginFailure(error, ""))
        }
    }
}

// A QR poll is stale once the session or a newer QR attempt has replaced it.
private fun DesktopChatState.isStale(epoch: Int, qrEpoch: Int): Boolean =
    epoch != sessionEpoch || qrEpoch != qrLoginEpoch

private fun DesktopChatState.finishQrLogin(approval: DesktopQrApproval) {
    finishLogin(
        AuthConfig(
            baseUrl = approval.apiBaseUrl,
            apiKey = approval.apiKey,
        ),
        approval.email,
    )
}

/**
 * Clears the previous error and records how to rerun this flow for retryLastLogin.
 */
private fun DesktopChatState.beginLogin(retry: () -> Unit) {
    loginError = null
    loginRetry = retry
}

/**
 * Persists the config and email before loadChats, and clears browser wait and OTP flags so the
 * login UI resets.
 */
private fun DesktopChatState.finishLogin(config: AuthConfig, email: String?) {
    loginError = null
    loginWaitingForBrowser = false
    emailOtpSent = false
    signedInEmail = email
    status = "Signed in. Loading chats..."
    DesktopSessionStore.save(config, email)
    loadChats(config)
}

/**
 * Wipes chats, selection and messages so no data from an earlier session stays visible after a
 * failed login.
 */
private fun DesktopChatState.failLogin(error: Exception) {
    loadingChats = false
    loginWaitingForBrowser = false
    clearChats()
    selectedChat = null
    messages = emptyList()
    loginError = humanizeLoginFailure(error, "")
}

/**
 * Zeroing loginWaitStartedAtMillis marks that no browser wait is in progress.
 */
private fun DesktopChatState.resetLoginWait() {
    loadingChats = false
    loginWaitingForBrowser = false
    loginWaitStartedAtMillis = 0L
    loginError = null
}
