/*
 * Pairs a stored auth configuration with an email address that may be null.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig

data class SavedSession(
    val config: AuthConfig,
    val email: String?
)
