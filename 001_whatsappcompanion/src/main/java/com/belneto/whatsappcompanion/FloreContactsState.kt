/*
 * Models loading the contacts list: idle, loading, loaded with contacts, or failed with a message.
 */
package com.belneto.whatsappcompanion

sealed interface FloreContactsState {
    data object Idle : FloreContactsState
    data object Loading : FloreContactsState
    data class Success(val contacts: List<FloreContactSummary>) : FloreContactsState
    data class Error(val message: String) : FloreContactsState
}
