/*
 * Fetches the update manifest with a blocking HTTP GET on the IO dispatcher and passes the status,
 * body and final URI to interpretDesktopManifestResponse for the verdict. Any exception from
 * building, sending or interpreting is logged to stderr and turned into a Network failure result,
 * so checkNow returns a result instead of throwing.
 */
package com.belneto.whatsappcompanion.desktop

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks the Windows desktop update manifest. It only reads the manifest;
 * it does not download or install anything.
 */
internal class DesktopUpdateChecker(
    private val manifestUri: URI = URI(DESKTOP_RELEASE_MANIFEST_URL),
    private val httpClient: HttpClient =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build(),
) {
    /**
     * Keeps the blocking send off the caller's thread; the version defaults to
     * DesktopReleaseConfig.currentVersion.
     */
    suspend fun check(currentVersion: String = DesktopReleaseConfig.currentVersion): DesktopUpdateCheckResult =
        withContext(Dispatchers.IO) { checkNow(currentVersion) }

    internal fun checkNow(currentVersion: String): DesktopUpdateCheckResult =
        runCatching {
            // The 10-second request timeout limits the wait for a response, separately from the
            // client's 5-second connect timeout.
            val request =
                HttpRequest.newBuilder(manifestUri)
                    .timeout(Duration.ofSeconds(10))
                    .header("Accept", "application/json")
                    .GET()
                    .build()
            // The response URI can differ from manifestUri after a redirect, because the client
            // follows redirects.
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(Charsets.UTF_8))
            interpretDesktopManifestResponse(
                statusCode = response.statusCode(),
                body = response.body(),
                responseUri = response.uri(),
                currentVersion = currentVersion,
            )
        }.getOrElse { error ->
            System.err.println("[desktop-update] ${error.stackTraceToString()}")
            desktopUpdateFailure(
                DesktopUpdateFailureKind.Network,
                userFacingDialogError(error, "Unable to check for updates"),
            )
        }
}
