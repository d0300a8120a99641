package com.belneto.whatsappcompanion.desktop

/** A local installer path and its expected SHA-256 hash. */
data class DesktopLocalUpdateRequest(
    val path: String,
    val sha256: String,
)
