package com.belneto.whatsappcompanion.desktop

import java.io.File

/**
 * part receives the download; it becomes msi only once verified.
 */
internal data class DesktopUpdateFiles(
    val msi: File,
    val part: File,
    val log: File,
)

/**
 * Downloaded installers and their logs live in `<user.home>/.florechat/updates`.
 */
internal fun desktopUpdatesDirectory(): File =
    File(System.getProperty("user.home"), ".florechat/updates")

/**
 * The files of one release in [updatesDir], named after its version. A version that is not a
 * release version (digits and dots) gives null, so no other text ever reaches a file name.
 */
internal fun desktopUpdateFiles(version: String, updatesDir: File): DesktopUpdateFiles? {
    if (!isDesktopReleaseVersion(version)) return null
    val base = "flore-chat-$version"
    return DesktopUpdateFiles(
        msi = File(updatesDir, "$base.msi"),
        part = File(updatesDir, "$base.msi.part"),
        log = File(updatesDir, "$base.log"),
    )
}

/**
 * Removes installers and partial downloads left by earlier downloads; install logs are kept.
 */
internal fun deleteStaleUpdateFiles(updatesDir: File) {
    updatesDir.listFiles()
        ?.filter { it.isFile && (it.name.endsWith(".msi") || it.name.endsWith(".msi.part")) }
        ?.forEach(::deleteQuietly)
}

/** Deletes [file] if it exists; a failure is ignored. */
internal fun deleteQuietly(file: File) {
    runCatching { java.nio.file.Files.deleteIfExists(file.toPath()) }
}
