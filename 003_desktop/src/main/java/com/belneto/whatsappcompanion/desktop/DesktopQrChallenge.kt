/*
 * Holds one QR login challenge: id, payload, expiry instant and polling delay.
 */
package com.belneto.whatsappcompanion.desktop

data class DesktopQrChallenge(
    val loginId: String,
    val qrPayload: String,
    val expiresAtEpochMillis: Long,
    val pollAfterMs: Long,
)
