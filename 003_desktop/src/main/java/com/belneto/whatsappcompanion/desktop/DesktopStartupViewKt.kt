package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig

/**
 * An auth config always wins, so Chats shows even while chats are still loading.
 */
internal fun desktopStartupView(
    loadingChats: Boolean,
    signedInEmail: String?,
    authConfig: AuthConfig?,
): DesktopStartupView =
    when {
        authConfig != null -> DesktopStartupView.Chats
        // A null email falls through to Login even while loading.
        loadingChats && signedInEmail != null -> DesktopStartupView.Restoring
        else -> DesktopStartupView.Login
    }

/**
 * Maps a startup-restore failure to the login error to show and whether the
 * session file is cleared. A message containing `401` clears the stored session;
 * if it also contains `signed_in_elsewhere`, the signed-in-elsewhere copy is used.
 * Any other failure keeps the session file so the next startup can still restore.
 */
internal fun desktopRestoreFailure(error: Throwable): DesktopRestoreFailure {
    // A null message becomes empty, so it maps to the network copy and keeps the session file.
    val raw = error.message.orEmpty()
    return if (raw.contains("401")) {
        // The signed_in_elsewhere marker only counts together with 401.
        val copy = if (raw.contains("signed_in_elsewhere")) {
            SIGNED_IN_ELSEWHERE_COPY
        } else {
            SESSION_EXPIRED_COPY
        }
        DesktopRestoreFailure(copy, clearSessionFile = true)
    } else {
        DesktopRestoreFailure(RESTORE_NETWORK_COPY, clearSessionFile = false)
    }
}

const val SESSION_EXPIRED_COPY = "Session expired. Please sign in again."

const val SIGNED_IN_ELSEWHERE_COPY = "Signed in elsewhere. Please sign in again."

const val RESTORE_NETWORK_COPY = "Couldn't reach the server. Please try again."
