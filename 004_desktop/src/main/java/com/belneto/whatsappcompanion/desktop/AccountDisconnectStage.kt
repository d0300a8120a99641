/*
 * Names the three states AccountDisconnectFlow moves between: hidden, overview and confirm.
 */
package com.belneto.whatsappcompanion.desktop

enum class AccountDisconnectStage {
    Hidden,
    Overview,
    Confirm
}
