/*
 * Carries the server's answer on whether a source message may be forwarded.
 */
package com.belneto.whatsappcompanion

data class ForwardEligibilityDto(
    val forwardAllowed: Boolean,
    val forwardBlockReason: String?,
    val sourceKind: String?,
)
