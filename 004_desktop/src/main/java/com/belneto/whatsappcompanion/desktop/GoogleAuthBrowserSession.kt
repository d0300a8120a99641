/*
 * Starts an OAuth sign-in by handing the authorization URL to the injected browse function, then
 * blocks until the shared code future is completed elsewhere or the wait times out. Call
 * openBrowser before awaitCode; cancel and awaitCode both stop the server.
 */
package com.belneto.whatsappcompanion.desktop

import com.sun.net.httpserver.HttpServer
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Loopback OAuth session — call [openBrowser], then [awaitCode] to wait for the authorization code.
 */
class GoogleAuthBrowserSession(
    val redirectUri: String,
    val verifier: String,
    private val authUrl: String,
    private val codeFuture: CompletableFuture<String>,
    private val server: HttpServer,
    private val browse: (URI) -> Unit,
) {
    fun openBrowser() {
        browse(URI(authUrl))
    }

    fun cancel() {
        // Only an unfinished future is failed, so a code that already arrived still wins over a
        // late cancel.
        if (!codeFuture.isDone) {
            codeFuture.completeExceptionally(GoogleAuthCancelled())
        }
        stopServer()
    }

    fun awaitCode(timeoutSeconds: Long = 120): String =
        try {
            codeFuture.get(timeoutSeconds, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            cancel()
            throw IllegalStateException("browser wait timed out")
        } catch (e: ExecutionException) {
            // Unwraps the failure so callers catch GoogleAuthCancelled or the original exception
            // directly, not ExecutionException.
            val cause = e.cause ?: e
            if (cause is GoogleAuthCancelled) throw cause
            throw cause as? Exception ?: Exception(cause)
        } finally {
            stopServer()
        }

    private fun stopServer() {
        runCatching { server.stop(0) }
    }
}
