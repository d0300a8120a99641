/*
 * Login error text paired with whether the stored session file is cleared.
 */
package com.belneto.whatsappcompanion.desktop

internal data class DesktopRestoreFailure(val loginError: String, val clearSessionFile: Boolean)
