package com.belneto.whatsappcompanion.desktop

/**
 * The result of a forward: either a [Rejected] carrying the reason, or a [PerTarget] carrying one
 * result per target.
 */
sealed interface ForwardOutcome {

    /** The forward was rejected for the given [reason]. */
    data class Rejected(val reason: ForwardRejectReason) : ForwardOutcome

    /** One result per target. */
    data class PerTarget(val results: List<ForwardTargetResult>) : ForwardOutcome
}
