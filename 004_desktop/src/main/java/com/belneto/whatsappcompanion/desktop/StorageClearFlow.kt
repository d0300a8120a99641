package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Flujo único del paso **resumen → confirmación → borrar**, guardado en un `enum`.
 */
internal class StorageClearFlow {
    /** Estado Compose: lectura en recomposición + cambios de `stage` invalidan la UI. */
    var stage: StorageClearStage by mutableStateOf(StorageClearStage.Hidden)
        private set

    /** Evita ejecutar `onClearMedia` dos veces por apertura del resumen. */
    private var clearConsumed = false

    /**
     * Resets the one-shot flag, so each opening permits one clear.
     */
    fun openOverview() {
        clearConsumed = false
        stage = StorageClearStage.Overview
    }

    fun requestClear() {
        if (stage != StorageClearStage.Overview) return
        stage = StorageClearStage.Confirm
    }

    fun confirm(onClearMedia: () -> Unit) {
        if (stage != StorageClearStage.Confirm) return
        if (clearConsumed) return
        // Flag and stage change before the callback, so a reentrant confirm returns early.
        clearConsumed = true
        stage = StorageClearStage.Hidden
        onClearMedia()
    }

    /**
     * Leaves clearConsumed as is; only openOverview rearms it.
     */
    fun dismiss() {
        stage = StorageClearStage.Hidden
    }
}
