package com.belneto.whatsappcompanion

/** Which sections an archive carries. */
data class FcaIncludes(
    val text: Boolean = true,
    val media: Boolean = true,
    val files: Boolean = true,
)
