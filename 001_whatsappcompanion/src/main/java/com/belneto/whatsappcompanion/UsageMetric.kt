/*
 * Usage metric parsed from JSON, where usable capacity is remaining plus grant units.
 */
package com.belneto.whatsappcompanion

import kotlin.ranges.coerceAtLeast

import org.json.JSONObject

data class UsageMetric(
    val limit: Int,
    val consumed: Int,
    val remaining: Int,
    val grantRemaining: Int,
) {
    /**
     * Floored at zero, so remaining -3 with grant 1 gives 0, which counts as exhausted.
     */
    val usable: Int get() = (remaining + grantRemaining).coerceAtLeast(0)
    val isExhausted: Boolean get() = usable == 0

    companion object {
        /**
         * Null JSON or missing keys give 0, so the metric reads as exhausted.
         */
        fun fromJson(json: JSONObject?) = UsageMetric(
            limit = json?.optInt("limit", 0) ?: 0,
            consumed = json?.optInt("consumed", 0) ?: 0,
            remaining = json?.optInt("remaining", 0) ?: 0,
            grantRemaining = json?.optInt("grant_remaining", 0) ?: 0,
        )
    }
}
