package com.belneto.whatsappcompanion.desktop

/**
 * Whether an export action may proceed: either it goes on to ask the server
 * through [CheckServer], or it is rejected with a [Reject] reason.
 */
sealed interface MediaExportGate {
    /** Local gates passed: check the server before doing anything else. */
    data object CheckServer : MediaExportGate

    /** The export must not proceed. */
    data class Reject(val reason: MediaExportRejectReason) : MediaExportGate
}
