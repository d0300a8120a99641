package com.belneto.whatsappcompanion.desktop

import javafx.application.Platform

/**
 * Starts the JavaFX toolkit exactly once and keeps it running after its last window closes.
 *
 * Safe to call [ensure] repeatedly.
 */
internal object FxToolkit {

    @Volatile
    var isStarted = false
        private set

    /** Idempotent, thread-safe JavaFX bootstrap. */
    fun ensure() {
        if (isStarted) return
        synchronized(this) {
            if (isStarted) return
            try {
                Platform.startup {}
            } catch (_: IllegalStateException) {
                // Already initialized elsewhere — fine.
            }
            // Without this, closing the last window would stop the toolkit while isStarted stayed
            // true.
            Platform.setImplicitExit(false)
            // Set last, so a failed startup leaves it false and the next call retries.
            isStarted = true
        }
    }
}
