/*
 * Groups relationship context as a required relationship string, four string lists, and an
 * optional confidence and observation time.
 */
package com.belneto.whatsappcompanion

data class MigrationContextCapsule(
    val relationship: String,
    val sharedHistory: List<String>,
    val communicationPreferences: List<String>,
    val openLoops: List<String>,
    val sensitiveBoundaries: List<String>,
    val confidence: Double?,
    val lastObservedAt: String?,
)
