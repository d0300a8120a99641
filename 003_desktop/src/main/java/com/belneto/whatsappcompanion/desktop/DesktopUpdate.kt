/*
 * Decides whether a newer desktop release exists by checking a fetched release manifest against
 * the feed address in DESKTOP_RELEASE_MANIFEST_URL. interpretDesktopManifestResponse checks the
 * HTTP status, the response address and the manifest format. It then builds a
 * DesktopReleaseManifest with an optional MSI artifact and passes it to evaluateDesktopRelease,
 * which compares versions and checks the download page. Every URL check parses the feed URI again
 * on each call and requires the same scheme, and for the manifest and installer also the same host
 * and effective port. Failures are logged and returned as Failed values rather than thrown.
 */
package com.belneto.whatsappcompanion.desktop

import java.awt.Desktop
import java.net.URI
import org.json.JSONObject

/**
 * The update manifest named by `desktop-release.properties`; the scheme, host and port of the
 * manifest, the installer and the download page must match it.
 */
internal val DESKTOP_RELEASE_MANIFEST_URL: String get() = DesktopReleaseConfig.releaseFeedUrl
internal const val DESKTOP_RELEASE_MANIFEST_PLATFORM = "windows"
/**
 * 400 MiB, that is 400 × 1024 × 1024 = 419,430,400 bytes, the largest msi_size_bytes accepted.
 */
internal const val DESKTOP_MSI_MAX_BYTES = 400L * 1024L * 1024L
private const val DESKTOP_RELEASE_RESOURCE = "/desktop-release.properties"

internal fun isDesktopReleaseVersion(value: String): Boolean =
    DesktopReleaseVersion.parseOrNull(value) != null

/**
 * Returns null when either string fails to parse; otherwise the sign of current.compareTo(latest).
 */
internal fun compareDesktopReleaseVersions(current: String, latest: String): Int? {
    val currentVersion = DesktopReleaseVersion.parseOrNull(current) ?: return null
    val latestVersion = DesktopReleaseVersion.parseOrNull(latest) ?: return null
    return currentVersion.compareTo(latestVersion)
}

internal fun evaluateDesktopRelease(
    currentVersion: String,
    manifest: DesktopReleaseManifest,
): DesktopUpdateCheckResult {
    val current = DesktopReleaseVersion.parseOrNull(currentVersion)
        ?: return desktopUpdateFailure(
            DesktopUpdateFailureKind.InvalidVersion,
            "Current app version is invalid",
        )
    val latest = DesktopReleaseVersion.parseOrNull(manifest.version)
        ?: return desktopUpdateFailure(
            DesktopUpdateFailureKind.InvalidVersion,
            "Release manifest version is invalid",
        )
    // A malformed address makes the URI constructor throw; runCatching turns that into null, so it
    // ends up as UnsupportedManifest instead of an exception.
    val downloadPage = runCatching { URI(manifest.downloadPageUrl) }.getOrNull()
    if (downloadPage == null || downloadPage.scheme != desktopReleaseFeed().scheme || downloadPage.host.isNullOrBlank()) {
        return desktopUpdateFailure(
            DesktopUpdateFailureKind.UnsupportedManifest,
            "Release download page must use HTTPS",
        )
    }
    // Only a strictly newer manifest version reports an update; an equal or older one reports
    // UpToDate with the manifest's version.
    return if (latest > current) {
        DesktopUpdateCheckResult.UpdateAvailable(manifest)
    } else {
        DesktopUpdateCheckResult.UpToDate(manifest.version)
    }
}

/**
 * The default browse throws IllegalStateException when AWT Desktop or its BROWSE action is
 * unavailable; callers can pass another lambda instead.
 */
internal fun openDesktopDownloadPage(url: String, browse: (URI) -> Unit = { uri ->
    if (!Desktop.isDesktopSupported()) {
        throw IllegalStateException("Desktop browsing is unavailable")
    }
    val desktop = Desktop.getDesktop()
    if (!desktop.isSupported(Desktop.Action.BROWSE)) {
        throw IllegalStateException("Desktop browsing is unavailable")
    }
    desktop.browse(uri)
}) {
    // A malformed url throws URISyntaxException and a wrong scheme or missing host throws
    // IllegalArgumentException, so browse runs only on an accepted address.
    val uri = URI(url)
    require(uri.scheme == desktopReleaseFeed().scheme && !uri.host.isNullOrBlank()) { "Download page must use HTTPS" }
    browse(uri)
}

internal fun isAcceptedDesktopManifestUri(uri: URI, feed: URI = desktopReleaseFeed()): Boolean =
    uri.scheme == feed.scheme &&
        uri.host?.equals(feed.host, ignoreCase = true) == true &&
        effectivePort(uri) == effectivePort(feed) &&
        uri.rawPath == "/desktop/latest-windows.json"

internal fun isValidDesktopMsiUrl(raw: String, feed: URI = desktopReleaseFeed()): Boolean {
    val uri = runCatching { URI(raw) }.getOrNull() ?: return false
    if (uri.scheme != feed.scheme) return false
    if (uri.host?.equals(feed.host, ignoreCase = true) != true) return false
    if (uri.userInfo != null) return false
    if (effectivePort(uri) != effectivePort(feed)) return false
    if (uri.rawQuery != null || uri.rawFragment != null) return false
    val path = uri.rawPath ?: return false
    if (!path.startsWith("/desktop/") || !path.endsWith(".msi")) return false
    if (path.contains('%')) return false
    if (path.split('/').any { it == ".." }) return false
    return true
}

internal fun parseDesktopMsiArtifact(
    json: JSONObject,
    version: String,
): DesktopMsiArtifact? {
    // Returning null leaves the manifest without an MSI, but the update check still goes on.
    if (!isDesktopReleaseVersion(version)) return null
    val hasAll =
        json.has("msi_url") &&
            json.has("msi_sha256") &&
            json.has("msi_size_bytes")
    if (!hasAll) return null

    val url = json.optString("msi_url")
    if (!isValidDesktopMsiUrl(url)) return null

    val sha256 = json.optString("msi_sha256")
    // Requires exactly 64 hex digits; they are stored lowercased.
    if (!sha256.matches(Regex("^[0-9a-fA-F]{64}$"))) return null
    // A quoted number or a fraction gives null here, and a size of 0 or above the limit is
    // refused.
    val sizeBytes = json.jsonIntegralLong("msi_size_bytes") ?: return null
    if (sizeBytes !in 1L..DESKTOP_MSI_MAX_BYTES) return null

    return DesktopMsiArtifact(
        url = url,
        sha256 = sha256.lowercase(),
        sizeBytes = sizeBytes,
    )
}

private fun desktopReleaseFeed(): URI = URI(DESKTOP_RELEASE_MANIFEST_URL)

/** The port, or the scheme's default (443 for https, 80 otherwise) when none is written. */
private fun effectivePort(uri: URI): Int = if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80

/**
 * Accepts only values that org.json parsed as Int or Long; other number types and strings give
 * null.
 */
private fun JSONObject.jsonIntegralLong(key: String): Long? {
    if (!has(key) || isNull(key)) return null
    return when (val value = get(key)) {
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }
}

internal fun interpretDesktopManifestResponse(
    statusCode: Int,
    body: String,
    responseUri: URI,
    currentVersion: String,
): DesktopUpdateCheckResult {
    if (statusCode !in 200..299) {
        return desktopUpdateFailure(
            DesktopUpdateFailureKind.ManifestHttp,
            "Release manifest returned HTTP $statusCode",
        )
    }
    // The address is checked before the body is parsed, so a response from any other location is
    // never read.
    if (!isAcceptedDesktopManifestUri(responseUri)) {
        return desktopUpdateFailure(
            DesktopUpdateFailureKind.UnsupportedManifest,
            "Release manifest address is unsupported",
        )
    }
    // Malformed JSON makes JSONObject throw rather than return a Failed result.
    val json = JSONObject(body)
    // A missing schema_version reads as -1, so it fails this check.
    if (
        json.optInt("schema_version", -1) != 1 ||
        json.optString("platform") != DESKTOP_RELEASE_MANIFEST_PLATFORM
    ) {
        return desktopUpdateFailure(
            DesktopUpdateFailureKind.UnsupportedManifest,
            "Release manifest format is unsupported",
        )
    }
    // Both values are trimmed; an empty version then fails in evaluateDesktopRelease as
    // InvalidVersion.
    val version = json.optString("version").trim()
    val downloadPageUrl = json.optString("download_page_url").trim()
    return evaluateDesktopRelease(
        currentVersion = currentVersion,
        manifest = DesktopReleaseManifest(
            version = version,
            downloadPageUrl = downloadPageUrl,
            msi = parseDesktopMsiArtifact(json, version),
        ),
    )
}

internal fun desktopUpdateFailure(
    kind: DesktopUpdateFailureKind,
    detail: String,
): DesktopUpdateCheckResult.Failed {
    // Every failure is written to standard error with its kind and detail before it is returned.
    System.err.println("[desktop-update] failed kind=$kind detail=$detail")
    return DesktopUpdateCheckResult.Failed(kind, detail)
}
