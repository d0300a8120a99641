/*
 * Holds Compose state for a confirm dialog that moves staged data from one session to another.
 * request opens it with a source and an optional target, selectTarget swaps the target, and
 * confirm passes both ids to the callback and closes the dialog. request works only while Hidden,
 * and selectTarget and confirm only while in Confirm, so a second request while the dialog is open
 * is ignored.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AdoptStagingFlow {
    var stage by mutableStateOf(AdoptStagingStage.Hidden)
        private set
    var sourceSessionId by mutableStateOf<String?>(null)
        private set
    var targetSessionId by mutableStateOf<String?>(null)
        private set
    // Keeps a confirmed adoption from firing the callback twice.
    private var adoptConsumed = false

    fun request(sourceSessionId: String, targetSessionId: String? = null) {
        if (stage != AdoptStagingStage.Hidden || sourceSessionId.isBlank()) return
        this.sourceSessionId = sourceSessionId
        // A blank target becomes null; for example, request("a", " ") leaves targetSessionId null
        // until selectTarget sets one.
        this.targetSessionId = targetSessionId?.takeIf { it.isNotBlank() }
        adoptConsumed = false
        stage = AdoptStagingStage.Confirm
    }

    fun selectTarget(sessionId: String) {
        if (stage != AdoptStagingStage.Confirm || sessionId.isBlank()) return
        targetSessionId = sessionId
    }

    fun confirm(sourceSessionId: String, targetSessionId: String, onAdopt: (String, String) -> Unit) {
        if (stage != AdoptStagingStage.Confirm || adoptConsumed) return
        if (sourceSessionId.isBlank() || targetSessionId.isBlank()) return
        adoptConsumed = true
        this.sourceSessionId = null
        this.targetSessionId = null
        stage = AdoptStagingStage.Hidden
        // The callback gets confirm's own arguments, not the stored ids, and runs only after the
        // dialog is hidden, so a repeat confirm fails the stage check.
        onAdopt(sourceSessionId, targetSessionId)
    }

    fun cancel() {
        if (stage != AdoptStagingStage.Confirm) return
        sourceSessionId = null
        targetSessionId = null
        adoptConsumed = false
        stage = AdoptStagingStage.Hidden
    }

    fun dismiss() {
        sourceSessionId = null
        targetSessionId = null
        adoptConsumed = false
        stage = AdoptStagingStage.Hidden
    }
}
