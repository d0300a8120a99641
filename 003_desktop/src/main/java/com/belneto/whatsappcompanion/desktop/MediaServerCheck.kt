package com.belneto.whatsappcompanion.desktop

/**
 * The server's view of an editor session's source photo.
 */
sealed interface MediaServerCheck {
    /** The photo still exists on the server. */
    data object Present : MediaServerCheck

    /** The photo is gone from the server. */
    data object Gone : MediaServerCheck

    /** The server no longer accepts the client's authorization. */
    data object AuthRevoked : MediaServerCheck

    /** The check gave no clear answer; [reason] says why. */
    data class Unknown(val reason: String) : MediaServerCheck
}
