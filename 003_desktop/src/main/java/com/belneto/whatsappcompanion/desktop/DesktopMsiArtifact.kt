/*
 * Holds an MSI download's URL, SHA-256 digest and byte size.
 */
package com.belneto.whatsappcompanion.desktop

data class DesktopMsiArtifact(
    val url: String,
    val sha256: String,
    val sizeBytes: Long,
)
