/*
 * Bundles a forward post's HTTP status, per-chat results and any request-level error.
 */
package com.belneto.whatsappcompanion

data class ForwardHttpOutcome(
    val statusCode: Int,
    val results: List<ForwardTargetResultDto>,
    val requestError: String?,
)
