/*
 * Bundles per-target forward results with a nullable request-level error string.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ForwardTargetResultDto

data class ForwardPresentation(
    val results: List<ForwardTargetResultDto>,
    val requestError: String?,
)
