/*
 * Bounds how many times pairing is polled and counts the seconds left before a pairing code's
 * ISO-8601 expiry.
 */
package com.belneto.whatsappcompanion.desktop

import java.time.Instant

internal const val WHATSAPP_PAIRING_POLL_MAX_ATTEMPTS = 60

internal fun shouldContinuePairingPoll(
    completedAttempts: Int,
    maxAttempts: Int = WHATSAPP_PAIRING_POLL_MAX_ATTEMPTS,
): Boolean = completedAttempts in 0 until maxAttempts

internal fun pairingSecondsRemaining(expiresAt: String?, now: Instant = Instant.now()): Long? {
    val deadline = expiresAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
        ?: return null
    // A null or unparsable expiresAt gives null, and a deadline already past is clamped to 0
    // rather than going negative.
    return (deadline.epochSecond - now.epochSecond).coerceAtLeast(0)
}
