/*
 * Pairs the auth config from a Flore login with the account email, which may be null.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig

data class DesktopFloreAuthSession(
    val config: AuthConfig,
    val email: String?,
)
