/*
 * Stops the desktop audio player when a Compose disposable effect is disposed.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.DisposableEffectResult

private class AudioPlayerDisposer : DisposableEffectResult {
    override fun dispose() {
        DesktopAudioPlayer.stop()
    }
}
