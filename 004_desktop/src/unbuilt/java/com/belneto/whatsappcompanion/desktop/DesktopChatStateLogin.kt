/*
 * Drives the desktop sign-in flows as extensions on DesktopChatState: Google in the browser,
 * FloreId with a password, an emailed one-time code, a manual base URL and key, and a saved
 * session. Each network flow starts with beginLogin, which bumps sessionEpoch and stores a retry
 * lambda, then does its work on Dispatchers.IO inside scope. After every await, the captured epoch
 * is compared with sessionEpoch, so a result from an attempt that a newer one replaced is dropped.
 * A success goes through finishLogin, which saves the session and loads chats; a failure goes
 * through failLogin, and a cancelled browser wait goes through resetLoginWait.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The epoch is captured after beginLogin, so it belongs to this attempt. For example, if another
 * sign-in starts while this one waits for a code, sessionEpoch goes from 4 to 5 and every check
 * here sees 4 != 5.
 */
internal fun DesktopChatState.signInWithGoogle() {
    beginLogin { signInWithGoogle() }
    googleBrowserSession?.cancel()
    googleBrowserSession = null
    val epoch = sessionEpoch
    loadingChats = true

    scope.launch {
        var session: GoogleAuthBrowserSession? = null
        try {
            session = withContext(Dispatchers.IO) { startGoogleAuthBrowserSession() }
            // A newer session started meanwhile; drop this browser flow.
            if (epoch != sessionEpoch) {
                session.cancel()
                return@launch
            }
            googleBrowserSession = session
            loginWaitingForBrowser = true
            loginWaitStartedAtMillis = System.currentTimeMillis()
            // Errors from opening the browser are ignored, because reopenGoogleSignInBrowser can
            // open it again while awaitCode is still waiting.
            runCatching { session.openBrowser() }

            val code = withContext(Dispatchers.IO) { session.awaitCode() }
            val signedIn = withContext(Dispatchers.IO) {
                completeGoogleSignIn(code, session.redirectUri, session.verifier)
            }
            if (epoch != sessionEpoch) return@launch
            finishLogin(signedIn.config, signedIn.email)
        } catch (_: GoogleAuthCancelled) {
            if (epoch != sessionEpoch) return@launch
            resetLoginWait()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (epoch != sessionEpoch) return@launch
            failLogin(error)
        } finally {
            // The identity check clears the field only if it still holds this coroutine's session,
            // so a session set by a newer attempt stays in place.
            if (googleBrowserSession === session) {
                googleBrowserSession = null
            }
            if (epoch == sessionEpoch) {
                loginWaitingForBrowser = false
            }
        }
    }
}

internal fun DesktopChatState.reopenGoogleSignInBrowser() {
    googleBrowserSession?.let { session ->
        runCatching { session.openBrowser() }
    }
}

/**
 * This clears the wait state at once but leaves sessionEpoch unchanged, so the pending coroutine's
 * handlers still count as the current attempt.
 */
internal fun DesktopChatState.cancelGoogleSignIn() {
    googleBrowserSession?.cancel()
    googleBrowserSession = null
    resetLoginWait()
}

/**
 * Runs the lambda stored by the latest beginLogin again, which repeats that flow with the same
 * arguments. It does nothing if no login has started.
 */
internal fun DesktopChatState.retryLastLogin() {
    loginRetry?.invoke()
}

internal fun DesktopChatState.signInWithFloreId(floreId: String, password: String) {
    beginLogin { signInWithFloreId(floreId, password) }
    val epoch = sessionEpoch
    loadingChats = true

    scope.launch {
        try {
            val signedIn = withContext(Dispatchers.IO) { loginWithFloreId(floreId, password) }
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

internal fun DesktopChatState.sendEmailLoginCode(email: String) {
    beginLogin { sendEmailLoginCode(email) }
    val epoch = sessionEpoch
    loadingChats = true

    scope.launch {
        try {
            withContext(Dispatchers.IO) { requestEmailLoginOtp(email) }
            if (epoch != sessionEpoch) return@launch
            // This only marks the code as sent. Signing in with it is a separate
            // signInWithEmailOtp call, which gets its own epoch.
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

internal fun DesktopChatState.signInWithEmailOtp(email: String, otpCode: String) {
    beginLogin { signInWithEmailOtp(email, otpCode) }
    val epoch = sessionEpoch
    loadingChats = true

    scope.launch {
        try {
            val signedIn = withContext(Dispatchers.IO) { loginWithEmailOtp(email, otpCode) }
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
 * This skips beginLogin, so sessionEpoch and loginRetry stay as they were.
 */
internal fun DesktopChatState.loadManually(baseUrl: String, apiKey: String) {
    signedInEmail = null
    loginError = null
    loadChats(AuthConfig(baseUrl = baseUrl, apiKey = apiKey))
}

internal fun DesktopChatState.restoreSession() {
    // Returns early if a config is already set or nothing was saved.
    if (authConfig != null) return
    val saved = DesktopSessionStore.load() ?: return
    signedInEmail = saved.email
    loadChats(saved.config, status = "Session restored.", isRestoredSession = true)
}

private fun DesktopChatState.beginLogin(retry: () -> Unit) {
    // Raising the epoch makes every coroutine still running from an earlier attempt discard its
    // result.
    sessionEpoch++
    loginError = null
    loginRetry = retry
}

private fun DesktopChatState.finishLogin(config: AuthConfig, email: String) {
    loginError = null
    loginWaitingForBrowser = false
    emailOtpSent = false
    signedInEmail = email
    status = "Signed in. Loading chats..."
    // The session is saved before chats load, so restoreSession can find it later.
    DesktopSessionStore.save(config, email)
    loadChats(config)
}

private fun DesktopChatState.failLogin(error: Exception) {
    loadingChats = false
    loginWaitingForBrowser = false
    // Chats, the selected chat and messages are all cleared, so nothing from the earlier state
    // stays visible after a failure.
    clearChats()
    selectedChat = null
    messages = emptyList()
    loginError = humanizeLoginFailure(error, "")
}

private fun DesktopChatState.resetLoginWait() {
    loadingChats = false
    loginWaitingForBrowser = false
    loginWaitStartedAtMillis = 0L
    loginError = null
}
