/*
 * The actions an account row can offer; accountRowActions picks the set for each session.
 */
package com.belneto.whatsappcompanion.desktop

internal enum class AccountRowAction {
    DISCONNECT,
    DELETE_HISTORY,
    WHATSAPP_CONNECT,
    TELEGRAM_LOGIN,
}
