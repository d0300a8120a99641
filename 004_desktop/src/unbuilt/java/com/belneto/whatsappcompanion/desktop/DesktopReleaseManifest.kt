/*
 * Pairs a release version string with the page to download it from.
 */
package com.belneto.whatsappcompanion.desktop

data class DesktopReleaseManifest(
    val version: String,
    val downloadPageUrl: String
)
