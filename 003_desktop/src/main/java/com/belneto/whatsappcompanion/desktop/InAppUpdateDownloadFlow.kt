/*
 * Runs the update download and turns its outcome into UI state: on success it stores the MSI file
 * and sets the Ready phase. Verify and download errors each set their own failure phase, a cancel
 * dismisses the flow, and Busy returns to the offer. The percent value is updated during the
 * download from inside downloadUpdate.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal suspend fun runInAppUpdateDownload(
    onDismiss: () -> Unit,
    downloader: DesktopUpdateDownloader,
    release: DesktopReleaseManifest,
    artifact: DesktopMsiArtifact,
    cancel: DesktopDownloadCancel,
    scope: CoroutineScope,
    percent: MutableState<Int>,
    phase: MutableState<InAppUpdatePhase>,
    readyFile: MutableState<File?>,
) {
    val outcome = downloadUpdate(
        downloader = downloader,
        release = release,
        artifact = artifact,
        cancel = cancel,
        scope = scope,
        percent = percent,
    )
    when (outcome.status) {
        DesktopDownloadStatus.Ready -> {
            // The file is stored before the phase becomes Ready.
            readyFile.value = outcome.msi
            phase.value = InAppUpdatePhase.Ready
        }
        DesktopDownloadStatus.VerifyFailed ->
            phase.value = InAppUpdatePhase.VerifyFailed
        DesktopDownloadStatus.DownloadFailed ->
            phase.value = InAppUpdatePhase.DownloadFailed
        DesktopDownloadStatus.Cancelled -> onDismiss()
        // Busy goes back to the Offer phase, not to a failure phase.
        DesktopDownloadStatus.Busy ->
            phase.value = InAppUpdatePhase.Offer
    }
}
