/*
 * Pairs an optional group role with whether pinning messages is allowed.
 */
package com.belneto.whatsappcompanion

data class FloreGroupPinAccess(
    val role: String?,
    val canPinMessages: Boolean,
)
