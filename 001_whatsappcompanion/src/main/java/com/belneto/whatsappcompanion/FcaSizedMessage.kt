package com.belneto.whatsappcompanion

/**
 * A size-aware message descriptor carrying a message's timestamp and byte weights.
 *
 * @property timestampMillis creation time, epoch millis;
 * @property textBytes weight of the message besides media;
 * @property mediaSha256 content hash of the media, if any;
 * @property mediaBytes media size (0 when no media).
 */
data class FcaSizedMessage(
    val timestampMillis: Long,
    val textBytes: Long,
    val mediaSha256: String? = null,
    val mediaBytes: Long = 0L,
)
