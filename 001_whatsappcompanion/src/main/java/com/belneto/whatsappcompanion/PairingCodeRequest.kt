/*
 * Wraps a single non-null request identifier string as a value type.
 */
package com.belneto.whatsappcompanion

data class PairingCodeRequest(
    val requestId: String,
)
