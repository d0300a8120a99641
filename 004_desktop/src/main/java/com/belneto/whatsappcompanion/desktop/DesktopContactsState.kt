/*
 * Load state for the desktop contact list: idle, loading, loaded contacts, or failed with a
 * message.
 */
package com.belneto.whatsappcompanion.desktop

sealed interface DesktopContactsState {
    data object Idle : DesktopContactsState
    data object Loading : DesktopContactsState
    data class Success(val contacts: List<DesktopContact>) : DesktopContactsState
    data class Error(val message: String) : DesktopContactsState
}
