package com.belneto.whatsappcompanion.desktop

import java.io.File
import java.security.MessageDigest

/**
 * Starts the Windows installer for a downloaded MSI and then ends the app through [onExit].
 *
 * Refused when not on Windows, or when [msi] is not an `.msi` file directly inside [allowedDir].
 * VerifyFailed when the file's SHA-256 is not [expectedSha256] (read again here, right before the
 * launch). InstallStartFailed when [runner] cannot start the command. The installer is
 * `msiexec /i <msi> /l*v <log>`, logging next to the MSI under the name of [publishedTag].
 */
internal fun launchVerifiedMsi(
    msi: File,
    expectedSha256: String,
    publishedTag: String,
    allowedDir: File,
    runner: (List<String>) -> Process,
    onExit: () -> Unit,
): DesktopInstallOutcome {
    if (!desktopOsName().startsWith("Windows", ignoreCase = true)) {
        System.err.println("[desktop-update] installer refused: not Windows")
        return DesktopInstallOutcome(DesktopInstallStatus.Refused)
    }
    val directory = allowedDir.canonicalFile
    val installer = msi.canonicalFile
    if (installer.parentFile != directory || !installer.name.endsWith(".msi", ignoreCase = true) || !installer.isFile) {
        System.err.println("[desktop-update] installer refused: not an MSI in the updates folder")
        return DesktopInstallOutcome(DesktopInstallStatus.Refused)
    }
    val actualSha = runCatching { sha256Hex(installer) }.getOrNull()
    if (actualSha == null || actualSha != expectedSha256.lowercase()) {
        System.err.println("[desktop-update] installer $publishedTag failed verification")
        return DesktopInstallOutcome(DesktopInstallStatus.VerifyFailed)
    }
    val log = desktopUpdateFiles(publishedTag, directory)?.log
        ?: File(directory, installer.nameWithoutExtension + ".log")
    val command = listOf("msiexec", "/i", installer.path, "/l*v", log.path)
    return try {
        runner(command)
        System.err.println("[desktop-update] installer $publishedTag started")
        onExit()
        DesktopInstallOutcome(DesktopInstallStatus.Started, command)
    } catch (error: Exception) {
        System.err.println("[desktop-update] installer $publishedTag did not start: ${error.message}")
        DesktopInstallOutcome(DesktopInstallStatus.InstallStartFailed, command)
    }
}

/** Ends the app through the exit hook that main() set. */
internal fun desktopUpdateExit() {
    DesktopUpdateQuit.exit()
}

/**
 * Installs the MSI named on the command line: the same checks and launch as an in-app update,
 * with the file's own folder as the allowed one and its name as the tag.
 */
internal fun runDesktopLocalUpdateInstall(localUpdate: DesktopLocalUpdateRequest): DesktopInstallOutcome {
    val file = File(localUpdate.path)
    return launchVerifiedMsi(
        msi = file,
        expectedSha256 = localUpdate.sha256,
        publishedTag = file.nameWithoutExtension,
        allowedDir = file.absoluteFile.parentFile ?: desktopUpdatesDirectory(),
        runner = { command -> ProcessBuilder(command).start() },
        onExit = { desktopUpdateExit() },
    )
}

private fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
