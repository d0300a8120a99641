package com.belneto.whatsappcompanion.desktop

import java.util.Properties

object DesktopReleaseConfig {
    /**
     * Read once on first access; a missing resource or a badly formed version throws.
     */
    val currentVersion: String by lazy {
        val properties = Properties()
        checkNotNull(DesktopReleaseConfig::class.java.getResourceAsStream("/desktop-release.properties")) {
            "Desktop release metadata is missing"
        }.use(properties::load)
        // A missing version key becomes an empty string and fails the format check.
        properties.getProperty("version")?.trim().orEmpty().also {
            require(DesktopReleaseVersion.parseOrNull(it) != null) { "Desktop release version is invalid" }
        }
    }
}
