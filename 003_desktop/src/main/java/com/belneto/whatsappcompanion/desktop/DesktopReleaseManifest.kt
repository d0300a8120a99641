/*
 * Release version, download page URL, and an MSI artifact that defaults to null.
 */
package com.belneto.whatsappcompanion.desktop

data class DesktopReleaseManifest(
    val version: String,
    val downloadPageUrl: String,
    val msi: DesktopMsiArtifact? = null,
)
