/*
 * The two visibility stages of the delete-history confirmation dialog.
 */
package com.belneto.whatsappcompanion.desktop

internal enum class AccountDeleteHistoryStage {
    Hidden,
    Confirm,
}
