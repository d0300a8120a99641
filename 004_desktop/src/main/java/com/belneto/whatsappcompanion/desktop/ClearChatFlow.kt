/*
 * Tracks the clear-chat confirmation as Compose state: request moves the stage to Confirm, and
 * dismiss moves it back to Hidden.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ClearChatFlow {
    var stage by mutableStateOf(ClearChatStage.Hidden)
        private set

    fun request() {
        stage = ClearChatStage.Confirm
    }

    fun confirm(onClear: () -> Unit) {
        // Confirm does nothing unless a request is pending. The stage resets before onClear runs,
        // so the clear runs at most once per request.
        if (stage != ClearChatStage.Confirm) return
        stage = ClearChatStage.Hidden
        onClear()
    }

    fun dismiss() {
        stage = ClearChatStage.Hidden
    }
}
