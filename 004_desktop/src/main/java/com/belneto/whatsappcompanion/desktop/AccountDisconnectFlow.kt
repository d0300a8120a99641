/*
 * Runs a two-step disconnect dialog as observable Compose state. openOverview shows the account
 * list, request moves one session into confirmation, and confirm or cancelConfirmation returns to
 * the list, while dismiss hides it from any stage. Stage and target can only be changed here, and
 * request and confirm do nothing unless the current stage matches, so calls must go Hidden, then
 * Overview, then Confirm.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AccountDisconnectFlow {
    var stage by mutableStateOf(AccountDisconnectStage.Hidden)
        private set
    var targetSessionId by mutableStateOf<String?>(null)
        private set
    // Keeps a confirmed disconnect from firing the callback twice.
    private var disconnectConsumed = false

    fun openOverview() {
        targetSessionId = null
        disconnectConsumed = false
        stage = AccountDisconnectStage.Overview
    }

    fun request(sessionId: String) {
        if (stage != AccountDisconnectStage.Overview || sessionId.isBlank()) return
        targetSessionId = sessionId
        disconnectConsumed = false
        stage = AccountDisconnectStage.Confirm
    }

    fun confirm(
        sessionId: String,
        onDisconnect: (String) -> Unit
    ) {
        // After a confirm the stage is already Overview, so repeat calls stop here. The flag stays
        // set until request, cancelConfirmation, openOverview or dismiss clears it.
        if (stage != AccountDisconnectStage.Confirm || disconnectConsumed) return
        if (sessionId.isBlank()) return

        disconnectConsumed = true
        targetSessionId = null
        stage = AccountDisconnectStage.Overview
        // The callback runs last, after the state is reset, so it sees the flow back at Overview
        // with no target.
        onDisconnect(sessionId)
    }

    fun cancelConfirmation() {
        if (stage != AccountDisconnectStage.Confirm) return
        targetSessionId = null
        disconnectConsumed = false
        stage = AccountDisconnectStage.Overview
    }

    fun dismiss() {
        targetSessionId = null
        disconnectConsumed = false
        stage = AccountDisconnectStage.Hidden
    }
}
