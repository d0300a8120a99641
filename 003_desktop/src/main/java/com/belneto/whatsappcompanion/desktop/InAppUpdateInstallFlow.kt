/*
 * Starts installing a downloaded MSI and maps the install status onto UI state.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun runInAppUpdateInstall(
    installOnce: DesktopInstallOnce,
    file: File,
    artifact: DesktopMsiArtifact,
    release: DesktopReleaseManifest,
    installEnabled: MutableState<Boolean>,
    phase: MutableState<InAppUpdatePhase>,
) {
    val outcome = installUpdate(
        file = file,
        artifact = artifact,
        release = release,
    )
    // installOnce decides from the status whether the install control is enabled again.
    if (installOnce.reopenAfter(outcome.status)) {
        installEnabled.value = true
    }
    when (outcome.status) {
        // A Started install changes no phase.
        DesktopInstallStatus.Started -> Unit
        DesktopInstallStatus.VerifyFailed ->
            phase.value = InAppUpdatePhase.VerifyFailed
        // Refused and InstallStartFailed lead to the same phase, so the UI cannot tell them apart.
        DesktopInstallStatus.InstallStartFailed, DesktopInstallStatus.Refused ->
            phase.value = InAppUpdatePhase.InstallStartFailed
    }
}
