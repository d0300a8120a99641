package com.belneto.whatsappcompanion

/** Which messages (by creation time) an [FcaScope] covers. */
sealed interface FcaScopeTimeRange {
    /** No time filter — the whole export. */
    data object All : FcaScopeTimeRange

    /**
     * Messages with a creation timestamp between [fromMillis] and [toMillis] (epoch milliseconds).
     *
     * @property fromMillis lower bound, epoch millis.
     * @property toMillis upper bound, epoch millis.
     */
    data class Between(val fromMillis: Long, val toMillis: Long) : FcaScopeTimeRange
}
