/*
 * Holds a Firebase ID token and an optional email as plain strings.
 */
package com.belneto.whatsappcompanion.desktop

internal data class FirebaseAuthResult(
    val idToken: String,
    val email: String?,
)
