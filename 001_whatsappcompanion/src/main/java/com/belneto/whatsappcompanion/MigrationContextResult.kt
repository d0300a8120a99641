/*
 * Wraps a status and a message count with an optional capsule and two optional timestamps.
 */
package com.belneto.whatsappcompanion

data class MigrationContextResult(
    val status: String,
    val capsule: MigrationContextCapsule?,
    val sourceMessageCount: Int,
    val generatedAt: String?,
    val confirmedAt: String?,
)
