package com.belneto.whatsappcompanion.desktop

import java.util.Properties

object DesktopReleaseConfig {
    /**
     * `desktop-release.properties` from the class path, read once on first access; a missing
     * resource throws.
     */
    private val properties: Properties by lazy {
        val properties = Properties()
        checkNotNull(DesktopReleaseConfig::class.java.getResourceAsStream("/desktop-release.properties")) {
            "Desktop release metadata is missing"
        }.use(properties::load)
        properties
    }

    /**
     * Read once on first access; a missing resource or a badly formed version throws.
     */
    val currentVersion: String by lazy {
        // A missing version key becomes an empty string and fails the format check.
        properties.getProperty("version")?.trim().orEmpty().also {
            require(DesktopReleaseVersion.parseOrNull(it) != null) { "Desktop release version is invalid" }
        }
    }

    /** The version as shown in About; the plain version when the key is absent. */
    val displayVersion: String by lazy { property("displayVersion").ifEmpty { currentVersion } }

    /** The macOS platform line shown in About. */
    val macPlatform: String by lazy { property("macPlatform") }

    /** The page of the latest release, shown in About. */
    val latestReleaseUrl: String by lazy { property("latestReleaseUrl") }

    /** The update manifest the update check reads; its scheme and host are the accepted ones. */
    val releaseFeedUrl: String by lazy { property("releaseFeedUrl") }

    private fun property(key: String): String = properties.getProperty(key)?.trim().orEmpty()
}
