package com.belneto.whatsappcompanion.desktop

import com.sun.net.httpserver.HttpServer
import java.awt.Desktop
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CompletableFuture

/**
 * The loopback path the backend's authorize page sends the browser back to.
 */
private const val GOOGLE_AUTH_CALLBACK_PATH = "/google-auth/callback"

/**
 * Starts a loopback server on 127.0.0.1 (a free port) and builds the authorize URL for one browser
 * sign-in. The authorize page at [backendUrl] sends the browser back to the server's callback path
 * with `?code=...&state=...`; only a callback carrying this session's state completes the code.
 * Nothing is opened until [GoogleAuthBrowserSession.openBrowser], and the server stops when the
 * session's wait ends or it is cancelled.
 */
internal fun createGoogleBrowserSession(
    backendUrl: String = BackendUrlStore.load(BuildConfig.BASE_URL),
    browse: (URI) -> Unit = { uri -> Desktop.getDesktop().browse(uri) },
): GoogleAuthBrowserSession {
    val random = SecureRandom()
    // PKCE: the verifier stays here; only its S256 challenge goes into the authorize URL.
    val verifier = randomUrlSafeToken(random, 32)
    val challenge = base64UrlNoPadding(
        MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
    )
    val state = randomUrlSafeToken(random, 16)
    val codeFuture = CompletableFuture<String>()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext(GOOGLE_AUTH_CALLBACK_PATH) { exchange ->
        val params = parseQueryParameters(exchange.requestURI.rawQuery)
        val code = params["code"]?.takeIf { it.isNotBlank() }
        val accepted = params["state"] == state && code != null
        val page = if (accepted) {
            "Signed in. You can close this window and return to the app."
        } else {
            "This sign-in link is not valid. Return to the app and try again."
        }
        val bytes = "<html><body>$page</body></html>".toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(if (accepted) 200 else 400, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        // Completed after the page is written, because completing lets the waiter stop the server.
        if (accepted) codeFuture.complete(code)
    }
    server.start()
    val redirectUri = "http://127.0.0.1:${server.address.port}$GOOGLE_AUTH_CALLBACK_PATH"
    val authUrl = backendUrl.trimEnd('/') + "/stub/google/authorize" +
        "?redirect_uri=" + URLEncoder.encode(redirectUri, Charsets.UTF_8) +
        "&state=" + URLEncoder.encode(state, Charsets.UTF_8) +
        "&code_challenge=" + URLEncoder.encode(challenge, Charsets.UTF_8)
    return GoogleAuthBrowserSession(
        redirectUri = redirectUri,
        verifier = verifier,
        authUrl = authUrl,
        codeFuture = codeFuture,
        server = server,
        browse = browse,
    )
}

/**
 * Blocks until the browser hands the code to [session]'s loopback server (at most 120 seconds).
 * A cancelled session throws [GoogleAuthCancelled].
 */
internal fun awaitGoogleAuthCode(session: GoogleAuthBrowserSession): String = session.awaitCode()

private fun randomUrlSafeToken(random: SecureRandom, byteCount: Int): String =
    base64UrlNoPadding(ByteArray(byteCount).also(random::nextBytes))

private fun base64UrlNoPadding(bytes: ByteArray): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

private fun parseQueryParameters(rawQuery: String?): Map<String, String> =
    rawQuery.orEmpty()
        .split('&')
        .filter { it.isNotEmpty() }
        .associate { pair ->
            val name = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
