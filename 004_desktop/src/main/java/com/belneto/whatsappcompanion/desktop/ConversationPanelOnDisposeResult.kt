/*
 * Disposal result that calls onCancelVoice when its effect leaves composition or restarts.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.DisposableEffectResult

private class ConversationPanelOnDisposeResult(
    private val onCancelVoice: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onCancelVoice()
    }
}
