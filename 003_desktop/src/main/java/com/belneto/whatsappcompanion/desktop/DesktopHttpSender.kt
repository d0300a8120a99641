package com.belneto.whatsappcompanion.desktop

import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sends one GET and hands back the response without following redirects, so the downloader can
 * check every hop itself.
 */
internal fun interface DesktopHttpSender {
    fun send(uri: URI): DesktopHttpExchange
}

/**
 * One response: its status, a header lookup and the body as a stream the caller closes.
 */
internal class DesktopHttpExchange(
    val statusCode: Int,
    private val headers: (String) -> String?,
    val body: InputStream,
) {
    /** The first value of the header [name] (case-insensitive), or null. */
    fun header(name: String): String? = headers(name)
}

/**
 * The single gate shared by every installer download in this process.
 */
internal val desktopDownloadGate = AtomicBoolean(false)

/**
 * A client for installer downloads: redirects are never followed (the downloader follows them
 * after checking each target), and connecting gives up after 10 seconds.
 */
internal fun newDesktopMsiHttpClient(): HttpClient =
    HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

/**
 * Sends with [client]; the body is streamed, and the 30-second limit covers waiting for the
 * response headers only.
 */
internal fun jdkDesktopHttpSender(client: HttpClient): DesktopHttpSender = DesktopHttpSender { uri ->
    val request = HttpRequest.newBuilder(uri)
        .timeout(Duration.ofSeconds(30))
        .GET()
        .build()
    val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
    DesktopHttpExchange(
        statusCode = response.statusCode(),
        headers = { name -> response.headers().firstValue(name).orElse(null) },
        body = response.body(),
    )
}
