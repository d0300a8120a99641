package com.belneto.whatsappcompanion

/** The assistant's profile of a contact and the follow-ups it suggests. */
data class ContactProfileResult(
    val profileSummary: String?,
    val followUps: List<String>,
    val generatedAt: String?,
    val stale: Boolean,
    val memoryEnabled: Boolean,
)
