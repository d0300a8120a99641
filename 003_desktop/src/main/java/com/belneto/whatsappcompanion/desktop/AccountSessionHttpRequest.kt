/*
 * Value type holding an HTTP method, a path and an optional request body.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class AccountSessionHttpRequest(
    val method: String,
    val path: String,
    val body: String?,
)
