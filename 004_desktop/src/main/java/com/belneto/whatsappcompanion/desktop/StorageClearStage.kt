package com.belneto.whatsappcompanion.desktop

/**
 * Estado único del flujo “uso de almacenamiento → borrar medios”.
 */
internal enum class StorageClearStage {
    /**
     * Hidden is the initial and final stage; Overview must precede Confirm.
     */
    Hidden,
    Overview,
    Confirm,
}
