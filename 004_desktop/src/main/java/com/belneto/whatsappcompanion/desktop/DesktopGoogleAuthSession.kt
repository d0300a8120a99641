/*
 * Holds an AuthConfig together with an email that may be null.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig

data class DesktopGoogleAuthSession(
    val config: AuthConfig,
    val email: String?,
)
