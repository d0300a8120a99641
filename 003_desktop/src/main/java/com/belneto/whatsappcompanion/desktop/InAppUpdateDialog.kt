/*
 * Shows a dialog that moves through the InAppUpdatePhase values. It offers the download, shows
 * progress, then offers to install or shows a failure text. The dialog keeps a small set of
 * remembered state holders and hands them to runInAppUpdateDownload and runInAppUpdateInstall,
 * which run in the dialog's coroutine scope. It redraws from whatever those holders contain. Which
 * confirm button appears depends only on the current phase, and while downloading both the dismiss
 * request and the download-page button are held back.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.launch

/**
 * Downloads the release's installer in the app (size and SHA-256 checked) and starts it, which
 * ends the app; the download page stays one click away.
 */
@Composable
internal fun InAppUpdateDialog(
    release: DesktopReleaseManifest,
    artifact: DesktopMsiArtifact,
    onOpenDownloadPage: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The scope is tied to the dialog's composition, so its coroutines are cancelled when the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // Remembered without keys, so every holder keeps its value across recompositions but starts
    // fresh each time the dialog is shown again.
    val phase = remember { mutableStateOf(InAppUpdatePhase.Offer) }
    // A whole percentage from 0 to 100; the progress bar divides it by 100, so 37 draws as 0.37.
    val percent = remember { mutableStateOf(0) }
    // Stays null until a file is stored; the Install click returns early while it is null.
    val readyFile = remember { mutableStateOf<File?>(null) }
    // Cleared on the first Install click so the button greys out; the click handler never sets it
    // back.
    val installEnabled = remember { mutableStateOf(true) }
    // A shared flag object: Cancel sets it, and each new Download resets it to false before
    // launching, so an earlier cancel does not stop a retry.
    val cancel = remember { DesktopDownloadCancel() }
    // begin() returning false makes any further Install click a no-op, even one that arrives
    // before the disabled button is redrawn.
    val installOnce = remember { DesktopInstallOnce() }
    // One downloader per dialog, reused by every Download or retry click.
    val downloader = remember { DesktopUpdateDownloader() }
    // Outside clicks and Escape are ignored while downloading, so the dialog cannot be closed over
    // a running download.
    AlertDialog(
        onDismissRequest = { if (phase.value != InAppUpdatePhase.Downloading) onDismiss() },
        title = { Text(release.version) },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Exhaustive over the phases, so adding a phase requires a new text branch here.
                when (phase.value) {
                    InAppUpdatePhase.Offer -> Text(release.downloadPageUrl)
                    // The lambda form reads percent at draw time, so progress updates repaint the
                    // bar.
                    InAppUpdatePhase.Downloading -> LinearProgressIndicator(progress = { percent.value / 100f })
                    InAppUpdatePhase.Ready -> Text(readyFile.value?.name.orEmpty())
                    InAppUpdatePhase.VerifyFailed -> Text("The installer did not pass its check.")
                    InAppUpdatePhase.DownloadFailed -> Text("The download failed.")
                    InAppUpdatePhase.InstallStartFailed -> Text("The installer could not be started.")
                }
            }
        },
        confirmButton = {
            when (phase.value) {
                // Ready is the only phase with Install; it needs a ready file and a successful
                // begin(), then disables itself before launching the install helper.
                InAppUpdatePhase.Ready -> TextButton(
                    onClick = {
                        val file = readyFile.value ?: return@TextButton
                        if (!installOnce.begin()) return@TextButton
                        installEnabled.value = false
                        scope.launch { runInAppUpdateInstall(installOnce, file, artifact, release, installEnabled, phase) }
                    },
                    enabled = installEnabled.value,
                ) { Text("Install") }
                // Cancel only raises the flag; the download stops only when the download code
                // checks it.
                InAppUpdatePhase.Downloading -> TextButton(onClick = { cancel.cancelled = true }) { Text(UiText.Cancel) }
                else -> TextButton(
                    onClick = {
                        cancel.cancelled = false
                        percent.value = 0
                        phase.value = InAppUpdatePhase.Downloading
                        scope.launch {
                            // The else branch covers Offer and every failure phase, so after a
                            // failure the same button retries the download from 0%.
                            runInAppUpdateDownload(onDismiss, downloader, release, artifact, cancel, scope, percent, phase, readyFile)
                        }
                    },
                ) { Text("Download") }
            }
        },
        dismissButton = {
            if (phase.value != InAppUpdatePhase.Downloading) {
                // Hidden while downloading, matching the blocked dismiss, so leaving for the web
                // page waits until the download ends.
                TextButton(onClick = { onOpenDownloadPage(release.downloadPageUrl) }) { Text(UiText.OpenDownloadPage) }
            }
        },
    )
}
