/*
 * Runs the voice-cancel callback when the owning DisposableEffect leaves composition or restarts.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class VoiceCancelDisposable(
    private val onCancelVoice: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onCancelVoice()
    }
}
