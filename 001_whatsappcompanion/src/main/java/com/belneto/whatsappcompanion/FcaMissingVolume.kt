package com.belneto.whatsappcompanion

/** A volume that is missing, with its index, label and optional time bounds. */
data class FcaMissingVolume(
    val index: Int,
    val label: String?,
    val fromMillis: Long?,
    val toMillis: Long?,
    val isApproximate: Boolean,
)
