/*
 * Holds the delete-history dialog as Compose state, so changes to stage or targetSessionId trigger
 * recomposition. request opens Confirm for a non-blank session id. confirm runs the delete
 * callback at most once and hides the dialog. cancelConfirmation and dismiss clear the target and
 * reset the flag. The next request re-arms the flow.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Confirmation state for deleting a history account; each request allows at most one delete. */
internal class AccountDeleteHistoryFlow {

    var stage: AccountDeleteHistoryStage by mutableStateOf(AccountDeleteHistoryStage.Hidden)
        private set

    var targetSessionId: String? by mutableStateOf<String?>(null)
        private set

    /**
     * Plain field, not Compose state: once a confirm has gone through, it blocks any further
     * confirm until request resets it.
     */
    private var deleteConsumed = false

    fun request(sessionId: String) {
        if (sessionId.isBlank()) return
        targetSessionId = sessionId
        deleteConsumed = false
        stage = AccountDeleteHistoryStage.Confirm
    }

    fun confirm(sessionId: String, onDelete: (String) -> Unit) {
        if (stage != AccountDeleteHistoryStage.Confirm) return
        if (deleteConsumed) return
        if (sessionId.isBlank()) return
        // State is reset before onDelete runs, so the dialog stays hidden and spent even if the
        // callback throws.
        deleteConsumed = true
        targetSessionId = null
        stage = AccountDeleteHistoryStage.Hidden
        onDelete(sessionId)
    }

    fun cancelConfirmation() {
        if (stage != AccountDeleteHistoryStage.Confirm) return
        targetSessionId = null
        deleteConsumed = false
        stage = AccountDeleteHistoryStage.Hidden
    }

    /**
     * Unlike cancelConfirmation, this resets from any stage.
     */
    fun dismiss() {
        targetSessionId = null
        deleteConsumed = false
        stage = AccountDeleteHistoryStage.Hidden
    }
}
