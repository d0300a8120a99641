/*
 * Drives the pairing dialog as a stage machine whose fields are Compose state, so the UI
 * recomposes on every change. open starts at EnterPhone, and request moves to Requesting and runs
 * the caller's callback. The result then calls showCode, connecting and done, or requireTakeover,
 * which waits for a confirmed request or cancelTakeover. Most transitions check the current stage
 * and silently ignore calls made out of order, while fail and dismiss work from any stage.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Controls the pairing dialog stages. */
class WhatsAppPairingFlow {
    var stage by mutableStateOf(PairingStage.Idle)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var takeoverMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Set when a takeover confirmation is sent, so repeated confirm clicks while in
     * TakeoverConfirm trigger onRequest only once; transitions that start a new attempt reset it.
     */
    private var takeoverConsumed = false

    fun open() {
        message = null
        takeoverMessage = null
        takeoverConsumed = false
        stage = PairingStage.EnterPhone
    }

    fun request(confirmTakeover: Boolean, onRequest: (Boolean) -> Unit) {
        if (confirmTakeover) {
            if (stage != PairingStage.TakeoverConfirm || takeoverConsumed) return
            takeoverConsumed = true
        } else {
            if (stage != PairingStage.EnterPhone) return
            takeoverConsumed = false
        }
        message = null
        takeoverMessage = null
        stage = PairingStage.Requesting
        // The callback runs after the stage is already Requesting, so a showCode or
        // requireTakeover call made synchronously inside it still passes its guard.
        onRequest(confirmTakeover)
    }

    fun requireTakeover(serverMessage: String) {
        if (stage != PairingStage.Requesting) return
        takeoverMessage = serverMessage
        message = null
        takeoverConsumed = false
        stage = PairingStage.TakeoverConfirm
    }

    fun cancelTakeover() {
        if (stage != PairingStage.TakeoverConfirm) return
        takeoverMessage = null
        takeoverConsumed = false
        stage = PairingStage.EnterPhone
    }

    fun showCode() {
        if (stage != PairingStage.Requesting) return
        stage = PairingStage.ShowCode
    }

    fun connecting() {
        if (stage != PairingStage.ShowCode) return
        stage = PairingStage.Connecting
    }

    fun done() {
        // Done is also accepted straight from ShowCode, so calling connecting first is optional.
        if (stage != PairingStage.Connecting && stage != PairingStage.ShowCode) return
        message = null
        stage = PairingStage.Done
    }

    fun inputError(errorMessage: String) {
        if (stage != PairingStage.EnterPhone) return
        message = errorMessage
    }

    fun fail(errorMessage: String) {
        takeoverMessage = null
        message = errorMessage
        stage = PairingStage.Failed
    }

    fun retry() {
        if (stage != PairingStage.Failed) return
        message = null
        takeoverMessage = null
        takeoverConsumed = false
        stage = PairingStage.EnterPhone
    }

    fun dismiss() {
        message = null
        takeoverMessage = null
        takeoverConsumed = false
        stage = PairingStage.Idle
    }
}
