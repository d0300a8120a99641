/*
 * Update check outcome: a newer release, already current at the manifest's version, or a failure
 * with kind and detail.
 */
package com.belneto.whatsappcompanion.desktop

sealed interface DesktopUpdateCheckResult {
    data class UpdateAvailable(val release: DesktopReleaseManifest) : DesktopUpdateCheckResult

    data class UpToDate(val latestVersion: String) : DesktopUpdateCheckResult

    data class Failed(
        val kind: DesktopUpdateFailureKind,
        val detail: String
    ) : DesktopUpdateCheckResult
}
