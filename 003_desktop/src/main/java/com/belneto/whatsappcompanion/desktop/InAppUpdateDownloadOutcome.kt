/*
 * Runs the downloader on the IO dispatcher and returns its outcome unchanged. It passes along the
 * manifest's version and the artifact's URL, SHA-256 and size.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun downloadUpdate(
    downloader: DesktopUpdateDownloader,
    release: DesktopReleaseManifest,
    artifact: DesktopMsiArtifact,
    cancel: DesktopDownloadCancel,
    scope: CoroutineScope,
    percent: MutableState<Int>,
): DesktopDownloadOutcome =
    withContext(Dispatchers.IO) {
        // Each progress value starts a new coroutine in scope to write percent, so the state is
        // not written from the IO context.
        downloader.download(
            version = release.version,
            msiUrl = artifact.url,
            sha256 = artifact.sha256,
            sizeBytes = artifact.sizeBytes,
            cancel = cancel,
            onProgress = { next ->
                scope.launch { percent.value = next }
            },
        )
    }
