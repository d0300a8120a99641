package com.belneto.whatsappcompanion

/** One volume's place/range in the shared chat timeline. */
data class FcaVolumeSpan(val index: Int, val label: String, val fromMillis: Long, val toMillis: Long)
