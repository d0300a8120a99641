/*
 * Holds AI follow-up status parsed from forward responses; every field may be null.
 */
package com.belneto.whatsappcompanion

data class ForwardAiStatus(
    val kind: String?,
    val status: String?,
    val jobId: String?,
    val statusUrl: String?,
    val error: String?,
)
