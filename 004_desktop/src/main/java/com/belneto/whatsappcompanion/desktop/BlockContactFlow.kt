/*
 * Tracks a Compose-observable stage: request opens Confirm, dismiss returns to Hidden, and confirm
 * runs the block callback.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Two-step confirm-then-block flow. */
class BlockContactFlow {
    var stage by mutableStateOf(BlockContactStage.Hidden)
        private set

    fun request() { stage = BlockContactStage.Confirm }

    fun confirm(onBlock: () -> Unit) {
        // Only acts in Confirm, and Consumed is set before the callback, so a repeated or
        // reentrant call never blocks twice.
        if (stage != BlockContactStage.Confirm) return
        stage = BlockContactStage.Consumed
        onBlock()
    }

    fun dismiss() { stage = BlockContactStage.Hidden }
}
