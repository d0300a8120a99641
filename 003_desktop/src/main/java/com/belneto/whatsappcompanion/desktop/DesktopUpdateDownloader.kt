/*
 * Downloads a versioned MSI installer into a `.part` file while hashing it, and renames it to the
 * final `.msi` only after its byte count and SHA-256 match the expected values. A shared
 * AtomicBoolean gate lets one download run at a time across instances that share it; a concurrent
 * call gets Busy at once. `download` holds the gate, `downloadLocked` picks file names, clears old
 * installers and follows up to three redirects, and `writeBody` streams and verifies the 2xx body.
 * Once file names are known, failure paths delete the partial file and return a status.
 */
package com.belneto.whatsappcompanion.desktop

import java.io.File
import java.io.InputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/** Streams a desktop MSI installer to disk, verifying size + SHA-256. */
internal class DesktopUpdateDownloader(
    private val sender: DesktopHttpSender = jdkDesktopHttpSender(newDesktopMsiHttpClient()),
    private val updatesDir: File = desktopUpdatesDirectory(),
    private val gate: AtomicBoolean = desktopDownloadGate,
) {
    fun download(
        version: String,
        msiUrl: String,
        sha256: String,
        sizeBytes: Long,
        cancel: DesktopDownloadCancel = DesktopDownloadCancel(),
        onProgress: (Int) -> Unit = {},
    ): DesktopDownloadOutcome {
        // Only the caller that flips the flag from false to true proceeds; the finally releases it
        // even if the locked work throws.
        if (!gate.compareAndSet(false, true)) {
            return DesktopDownloadOutcome(DesktopDownloadStatus.Busy)
        }
        return try {
            downloadLocked(version, msiUrl, sha256, sizeBytes, cancel, onProgress)
        } finally {
            gate.set(false)
        }
    }

    private fun downloadLocked(
        version: String,
        msiUrl: String,
        sha256: String,
        sizeBytes: Long,
        cancel: DesktopDownloadCancel,
        onProgress: (Int) -> Unit,
    ): DesktopDownloadOutcome {
        val files = desktopUpdateFiles(version, updatesDir)
            ?: return DesktopDownloadOutcome(DesktopDownloadStatus.DownloadFailed)
        updatesDir.mkdirs()
        // This runs before any request, so an earlier installer is removed even when this download
        // later fails.
        deleteStaleUpdateFiles(updatesDir)
        // Lowercased so an uppercase expected hash still matches the lowercase hex digest built in
        // `writeBody`.
        val expectedSha = sha256.lowercase()
        var uri = runCatching { URI(msiUrl) }.getOrNull()
            ?: return DesktopDownloadOutcome(DesktopDownloadStatus.DownloadFailed)
        var redirectHops = 0
        // Each pass sends one request; a redirect replaces `uri` and loops, while any other
        // outcome returns.
        while (true) {
            if (cancel.cancelled) {
                deleteQuietly(files.part)
                return DesktopDownloadOutcome(DesktopDownloadStatus.Cancelled)
            }
            // Checked on every pass so that redirect targets must also pass the URL rule, not just
            // the first URL.
            if (!isValidDesktopMsiUrl(uri.toString())) {
                deleteQuietly(files.part)
                return DesktopDownloadOutcome(DesktopDownloadStatus.DownloadFailed)
            }
            val exchange = try {
                sender.send(uri)
            } catch (_: Exception) {
                deleteQuietly(files.part)
                return DesktopDownloadOutcome(DesktopDownloadStatus.DownloadFailed)
            }
            try {
                val code = exchange.statusCode
                when {
                    code in 300..399 -> {
                        // Pre-increment allows three redirects: hops 1 to 3 are followed and a
                        // fourth 3xx fails.
                        if (++redirectHops > 3) {
                            deleteQuietly(files.part)
                            return DesktopDownloadOutcome(DesktopDownloadStatus.DownloadFailed)
                        }
                        val location = exchange.header("Location")
                        if (location.isNullOrBlank()) {
                            deleteQuietly(files.part)
                            return DesktopDownloadOutcome(DesktopDownloadStatus.DownloadFailed)
                        }
                        // `resolve` also handles a relative Location such as "/files/x.msi"
                        // against the current URI.
                        uri = uri.resolve(location)
                    }
                    code !in 200..299 -> {
                        deleteQuietly(files.part)
                        return DesktopDownloadOutcome(DesktopDownloadStatus.DownloadFailed)
                    }
                    else -> {
                        val contentLength = exchange.header("Content-Length")?.toLongOrNull()
                        // A missing or unparsable Content-Length is accepted, because the byte
                        // count is still enforced while streaming.
                        if (contentLength != null && contentLength != sizeBytes) {
                            deleteQuietly(files.part)
                            return DesktopDownloadOutcome(DesktopDownloadStatus.VerifyFailed)
                        }
                        return writeBody(
                            body = exchange.body,
                            files = files,
                            expectedSha = expectedSha,
                            sizeBytes = sizeBytes,
                            cancel = cancel,
                            onProgress = onProgress,
                        )
                    }
                }
            } finally {
                // Closes the body on every exit, including redirects, before the next request is
                // sent.
                runCatching { exchange.body.close() }
            }
        }
    }

    private fun writeBody(
        body: InputStream,
        files: DesktopUpdateFiles,
        expectedSha: String,
        sizeBytes: Long,
        cancel: DesktopDownloadCancel,
        onProgress: (Int) -> Unit,
    ): DesktopDownloadOutcome {
        val digest = MessageDigest.getInstance("SHA-256")
        var written = 0L
        try {
            files.part.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    if (cancel.cancelled) {
                        // The stream is closed before the delete so the file is no longer held
                        // open; closing it again in `use` does nothing.
                        out.close()
                        deleteQuietly(files.part)
                        return DesktopDownloadOutcome(DesktopDownloadStatus.Cancelled)
                    }
                    val read = body.read(buffer)
                    if (read < 0) break
                    written += read
                    // Fails as soon as the body grows past the expected size, before those extra
                    // bytes are written or hashed.
                    if (written > sizeBytes) {
                        out.close()
                        deleteQuietly(files.part)
                        return DesktopDownloadOutcome(DesktopDownloadStatus.VerifyFailed)
                    }
                    out.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    // Integer percent, e.g. 32768 of 65536 bytes gives 50; the clamp keeps the
                    // value within 0 to 100.
                    onProgress(((written * 100) / sizeBytes).toInt().coerceIn(0, 100))
                }
            }
        } catch (_: Exception) {
            deleteQuietly(files.part)
            return DesktopDownloadOutcome(DesktopDownloadStatus.DownloadFailed)
        }
        // Two lowercase hex digits per byte give 64 characters for SHA-256.
        val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
        // A short count catches a stream that ended early, which the per-read check cannot see.
        if (written != sizeBytes || actualSha != expectedSha) {
            deleteQuietly(files.part)
            return DesktopDownloadOutcome(DesktopDownloadStatus.VerifyFailed)
        }
        try {
            // ATOMIC_MOVE makes the verified `.msi` appear whole or not at all.
            Files.move(
                files.part.toPath(),
                files.msi.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: Exception) {
            deleteQuietly(files.part)
            return DesktopDownloadOutcome(DesktopDownloadStatus.DownloadFailed)
        }
        onProgress(100)
        return DesktopDownloadOutcome(DesktopDownloadStatus.Ready, files.msi)
    }
}
