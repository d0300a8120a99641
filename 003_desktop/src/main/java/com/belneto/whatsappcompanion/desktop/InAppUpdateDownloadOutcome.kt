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
        downloader.download(
            versionRaw = release.version,
            url = artifact.url,
            expectedSha256 = artifact.sha256,
            minimumBytes = artifact.sizeBytes,
            cancel = cancel,
            progress = { next ->
                scope.launch { percent.value = next }
            },
        )
    }
