/*
 * Wraps the action set chosen by accountRowActions together with status-line visibility. Each show
 * flag is true only if its action is in the set.
 */
package com.belneto.whatsappcompanion.desktop

internal data class AccountRowActions(
    val actions: Set<AccountRowAction>,
    val showStatusLine: Boolean,
) {
    val showDisconnect: Boolean get() = AccountRowAction.DISCONNECT in actions
    val showDeleteHistory: Boolean get() = AccountRowAction.DELETE_HISTORY in actions
    val showWhatsAppConnect: Boolean get() = AccountRowAction.WHATSAPP_CONNECT in actions
    val showTelegramLogin: Boolean get() = AccountRowAction.TELEGRAM_LOGIN in actions
}
