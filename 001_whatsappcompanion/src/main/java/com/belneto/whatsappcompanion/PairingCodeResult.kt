/*
 * Holds a pairing code, its expiry and a pending flag.
 */
package com.belneto.whatsappcompanion

data class PairingCodeResult(val pairingCode: String?, val expiresAt: String?, val pending: Boolean)
