/*
 * Fetches the JSON release manifest over HTTP and turns it into an update check result. check
 * moves the blocking work onto the IO dispatcher. checkNow sends a GET with a 10-second request
 * timeout on a client with a 5-second connect timeout. It screens the status code and manifest
 * format before handing the version and page URL to evaluateDesktopRelease. Any exception along
 * the way, including malformed JSON, ends as a Network failure.
 */
package com.belneto.whatsappcompanion.desktop

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DesktopUpdateChecker(
    private val manifestUri: URI = URI(DESKTOP_RELEASE_MANIFEST_URL),
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()
) {
    suspend fun check(
        currentVersion: String = DesktopReleaseConfig.currentVersion
    ): DesktopUpdateCheckResult = withContext(Dispatchers.IO) {
        checkNow(currentVersion)
    }

    /** Blocking manifest fetch; any thrown error is reported as a network failure. */
    internal fun checkNow(currentVersion: String): DesktopUpdateCheckResult =
        runCatching {
            val request = HttpRequest.newBuilder(manifestUri)
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/json")
                .GET()
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(Charsets.UTF_8))
            // Any status outside 2xx, such as 404, becomes ManifestHttp without the body being
            // parsed as JSON.
            if (response.statusCode() !in 200..299) {
                return@runCatching desktopUpdateFailure(
                    DesktopUpdateFailureKind.ManifestHttp,
                    "Release manifest returned HTTP ${response.statusCode()}"
                )
            }
            val json = JSONObject(response.body())
            // optInt defaults to -1, so a missing schema_version fails this check just as a value
            // of 2 would.
            if (json.optInt("schema_version", -1) != 1 ||
                json.optString("platform") != DESKTOP_RELEASE_MANIFEST_PLATFORM
            ) {
                return@runCatching desktopUpdateFailure(
                    DesktopUpdateFailureKind.UnsupportedManifest,
                    "Release manifest format is unsupported"
                )
            }
            evaluateDesktopRelease(
                currentVersion,
                DesktopReleaseManifest(
                    version = json.optString("version").trim(),
                    downloadPageUrl = json.optString("download_page_url").trim()
                )
            )
        }.getOrElse { error ->
            System.err.println("[desktop-update] ${error.stackTraceToString()}")
            // The detail keeps the exception message only if it is non-empty and free of class or
            // package names; otherwise it reads "Unable to check for updates".
            desktopUpdateFailure(
                DesktopUpdateFailureKind.Network,
                userFacingDialogError(error, fallback = "Unable to check for updates")
            )
        }
}
