/*
 * Decides from a fetched release manifest whether to offer an update, and opens its download page
 * in a browser. evaluateDesktopRelease validates both versions and the page URL before comparing
 * them. Every rejection goes through desktopUpdateFailure, which logs to standard error and builds
 * the Failed result. openDesktopDownloadPage repeats the HTTPS check on whatever URL it is given.
 */
package com.belneto.whatsappcompanion.desktop

import java.awt.Desktop
import java.net.URI

private const val DESKTOP_RELEASE_RESOURCE = "/desktop-release.properties"

const val DESKTOP_RELEASE_MANIFEST_PLATFORM = "windows"

const val DESKTOP_RELEASE_MANIFEST_URL = "https://releases.example/desktop/latest-windows.json"

fun evaluateDesktopRelease(
    currentVersion: String,
    manifest: DesktopReleaseManifest
): DesktopUpdateCheckResult {
    val current = DesktopReleaseVersion.parseOrNull(currentVersion) ?: run {
        return desktopUpdateFailure(
            DesktopUpdateFailureKind.InvalidVersion,
            "Current app version is invalid"
        )
    }
    val latest = DesktopReleaseVersion.parseOrNull(manifest.version) ?: run {
        return desktopUpdateFailure(
            DesktopUpdateFailureKind.InvalidVersion,
            "Release manifest version is invalid"
        )
    }
    // A malformed URL makes the URI constructor throw, and runCatching turns that into null. It is
    // then rejected along with non-HTTPS or hostless links, even when no update would be offered.
    val downloadUri = runCatching { URI(manifest.downloadPageUrl) }.getOrNull()
    if (downloadUri == null || downloadUri.scheme != "https" || downloadUri.host.isNullOrBlank()) {
        return desktopUpdateFailure(
            DesktopUpdateFailureKind.UnsupportedManifest,
            "Release download page must use HTTPS"
        )
    }
    // Only a strictly newer release is offered; equal versions report UpToDate.
    return if (latest > current) {
        DesktopUpdateCheckResult.UpdateAvailable(manifest)
    } else {
        DesktopUpdateCheckResult.UpToDate(manifest.version)
    }
}

fun openDesktopDownloadPage(
    url: String,
    browse: (URI) -> Unit = { uri ->
        check(Desktop.isDesktopSupported()) { "Desktop browsing is unavailable" }
        val desktop = Desktop.getDesktop()
        check(desktop.isSupported(Desktop.Action.BROWSE)) { "Desktop browsing is unavailable" }
        desktop.browse(uri)
    }
) {
    val uri = URI(url)
    require(uri.scheme == "https" && !uri.host.isNullOrBlank()) { "Download page must use HTTPS" }
    browse(uri)
}

internal fun desktopUpdateFailure(
    kind: DesktopUpdateFailureKind,
    detail: String
): DesktopUpdateCheckResult.Failed {
    System.err.println("[desktop-update] failed kind=$kind detail=$detail")
    return DesktopUpdateCheckResult.Failed(kind, detail)
}
