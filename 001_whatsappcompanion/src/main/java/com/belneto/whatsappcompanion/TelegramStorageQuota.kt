/*
 * Groups a storage limit with current and projected byte usage.
 */
package com.belneto.whatsappcompanion

data class TelegramStorageQuota(
    val limitBytes: Long,
    val currentBytes: Long,
    val projectedBytes: Long,
)
