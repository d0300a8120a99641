/*
 * Hands the MSI to launchVerifiedMsi on the IO dispatcher, checking it against the artifact's
 * SHA-256 and the release version.
 */
package com.belneto.whatsappcompanion.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun installUpdate(
    file: File,
    artifact: DesktopMsiArtifact,
    release: DesktopReleaseManifest,
): DesktopInstallOutcome =
    withContext(Dispatchers.IO) {
        // A file with no parent directory falls back to desktopUpdatesDirectory() as the allowed
        // directory.
        val parent = file.parentFile
        // The runner starts the command with ProcessBuilder, and onExit calls desktopUpdateExit().
        launchVerifiedMsi(
            msi = file,
            expectedSha256 = artifact.sha256,
            publishedTag = release.version,
            allowedDir = parent ?: desktopUpdatesDirectory(),
            runner = { command -> ProcessBuilder(command).start() },
            onExit = { desktopUpdateExit() },
        )
    }
