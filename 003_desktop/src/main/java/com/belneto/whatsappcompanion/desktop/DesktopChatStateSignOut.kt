package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.AuthRevokedException
import com.belneto.whatsappcompanion.SharedHttp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Timeout for the best-effort server logout POST in [signOutFromUser]. */
const val DESKTOP_LOGOUT_TIMEOUT_MS: Int = 2_500

// Default server logout used by [signOutFromUser] when no override is set.
internal fun postServerLogout(config: AuthConfig) {
    SharedHttp.postJson(config, "/v1/auth/logout", "{}", DESKTOP_LOGOUT_TIMEOUT_MS)
}

/**
 * Signs out locally and then revokes the server session, best-effort.
 *
 * Local sign-out is synchronous and completes first — this path never
 * blocks the UI on the network. The logout POST runs on
 * [DesktopChatState.scope] (`Dispatchers.IO`) with the credentials
 * captured before sign-out. Failures are never thrown or surfaced; only
 * the exception's class name is logged. [AuthRevokedException] counts
 * as success.
 */
internal fun DesktopChatState.signOutFromUser() {
    // Read before signOut() so that the logout POST still carries the session being ended.
    val credentials = authConfig
    signOut()
    if (credentials != null && credentials.hasCredentials) {
        // If serverLogoutHttp is set, it replaces the default POST.
        val post = serverLogoutHttp ?: ::postServerLogout
        scope.launch(Dispatchers.IO) {
            try {
                post(credentials)
            } catch (ce: CancellationException) {
                // Rethrown so that cancelling scope stops the coroutine rather than being logged
                // as a failed logout.
                throw ce
            } catch (_: AuthRevokedException) {
                // Already dead server-side; local sign-out is complete.
            } catch (error: Exception) {
                // Only the class name is printed, which keeps exception message text out of the
                // log.
                println("[sign-out] server logout failed (${error.javaClass.simpleName}); signed out locally")
            }
        }
    }
}
