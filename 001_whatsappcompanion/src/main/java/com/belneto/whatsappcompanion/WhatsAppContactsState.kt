/*
 * Tracks a contacts load: not started, in progress, a loaded list of summaries, or failure with a
 * message.
 */
package com.belneto.whatsappcompanion

sealed interface WhatsAppContactsState {
    data object Idle : WhatsAppContactsState
    data object Loading : WhatsAppContactsState
    data class Success(val contacts: List<WhatsAppContactSummary>) : WhatsAppContactsState
    data class Error(val message: String) : WhatsAppContactsState
}
