package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.mediaAbsoluteUrl
import com.belneto.whatsappcompanion.mediaRequiresAuth
import java.awt.Color
import java.awt.Dialog
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import java.awt.print.PrinterJob
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.json.JSONObject

/** Bytes to export/save/copy for the right-click actions: the original bytes as returned by fetchOriginal (the thumbnail fetcher is not used). */
internal fun exportBytes(
    message: ChatMessage,
    fetchOriginal: (ChatMessage) -> ByteArray?,
    fetchThumbnail: (ChatMessage) -> ByteArray?,
): ByteArray? = fetchOriginal(message)

/** Decode original bytes into an AWT image for clipboard/printing. Returns null when the bytes can't be decoded. */
internal fun decodeToAwtImage(bytes: ByteArray): BufferedImage? {
    // Very short inputs go straight to ImageIO.
    if (bytes.size < 8) return ImageIO.read(ByteArrayInputStream(bytes))
    // Get dimensions + decode pixels via Skia (handles transparency)
    val skiaImage = runCatching { Image.makeFromEncoded(bytes) }.getOrNull()
        ?: return ImageIO.read(ByteArrayInputStream(bytes)) // fallback when Skia can't decode
    // Read pixels as unpremultiplied N32
    val pixelInfo = ImageInfo.makeN32(skiaImage.width, skiaImage.height, ColorAlphaType.UNPREMUL)
    // If either allocation or pixel read fails, this returns null without trying ImageIO, unlike
    // the undecodable-bytes path above.
    val bitmap = Bitmap()
    if (!bitmap.allocPixels(pixelInfo)) return null
    if (!skiaImage.readPixels(bitmap)) return null
    // Convert to TYPE_INT_ARGB AWT image (handles transparency correctly)
    val result = BufferedImage(skiaImage.width, skiaImage.height, BufferedImage.TYPE_INT_ARGB)
    // The loop reads 4 bytes per pixel in tight rows, so it reads width*height*4 bytes; a 3x2
    // image uses 24.
    val pixelBytes = bitmap.readPixels() ?: return null
    var i = 0
    for (y in 0 until skiaImage.height) {
        for (x in 0 until skiaImage.width) {
            // Byte order per pixel: Blue, Green, Red, Alpha
            val b = pixelBytes[i].toInt() and 0xFF
            val g = pixelBytes[i + 1].toInt() and 0xFF
            val r = pixelBytes[i + 2].toInt() and 0xFF
            val a = pixelBytes[i + 3].toInt() and 0xFF
            // Packs the pixel as ARGB, e.g. a=0x80, r=0xFF, g=0, b=0 gives 0x80FF0000.
            // TYPE_INT_ARGB is not premultiplied, which matches the UNPREMUL read.
            result.setRGB(x, y, (a shl 24) or (r shl 16) or (g shl 8) or b)
            i += 4
        }
    }
    return result
}

/** Flatten any alpha onto white. TYPE_INT_RGB has no alpha channel, so without this transparent areas copy as black. */
internal fun compositeOnWhite(image: BufferedImage): BufferedImage {
    // An image with no alpha is returned as the same instance, not a copy.
    if (!image.colorModel.hasAlpha()) return image
    val out = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, image.width, image.height)
    g.drawImage(image, 0, 0, null)
    g.dispose()
    return out
}

/** A Transferable offering one image flavor. */
internal fun imageTransferable(image: BufferedImage): Transferable = object : Transferable {
    override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)
    override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.imageFlavor
    override fun getTransferData(flavor: DataFlavor): Any {
        // Any other flavor throws, as the Transferable contract requires.
        if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
        return image
    }
}

/** Puts the transferable on the system clipboard, with no lost-ownership callback. Returns false if that fails. */
internal fun copyImageToSystemClipboard(transferable: Transferable): Boolean = try {
    Toolkit.getDefaultToolkit().systemClipboard.setContents(transferable, null)
    true
} catch (e: Exception) {
    false
}

/** Seam over the save chooser so tests fake it. null = cancelled. */
internal var originalSaveFileChooser: ((java.awt.Window?, String) -> java.io.File?)? = null

internal fun chooseOriginalSaveFile(owner: java.awt.Window?, suggestedName: String): java.io.File? {
    // When the test seam is set, no dialog is created.
    originalSaveFileChooser?.let { return it(owner, suggestedName) }
    // The dialog is owned by the window when it is a Frame or Dialog; otherwise it has no owner.
    val dialog = when (owner) {
        is Frame -> FileDialog(owner, "Save as", FileDialog.SAVE)
        is Dialog -> FileDialog(owner, "Save as", FileDialog.SAVE)
        else -> FileDialog(null as Frame?, "Save as", FileDialog.SAVE)
    }
    dialog.file = suggestedName
    // A SAVE FileDialog is modal, so this blocks until it closes; cancelling leaves file null.
    dialog.isVisible = true
    val dir = dialog.directory
    val name = dialog.file
    return if (dir.isNullOrBlank() || name.isNullOrBlank()) null else File(dir, name)
}

/** Shows a save dialog and writes the original bytes to the chosen file. No destination -> no I/O. */
internal fun saveOriginalBytesToFileDialog(owner: java.awt.Window?, suggestedName: String, bytes: ByteArray): SaveOriginalResult {
    // A null owner is Failed, not Cancelled, and the chooser is never reached.
    if (owner == null) return SaveOriginalResult.Failed
    return try {
        // A null file returns Cancelled from inside the try, so nothing is written.
        val file = chooseOriginalSaveFile(owner, suggestedName) ?: return SaveOriginalResult.Cancelled
        // An existing file at the chosen path is overwritten.
        file.writeBytes(bytes)
        SaveOriginalResult.Saved
    } catch (e: Exception) {
        SaveOriginalResult.Failed
    }
}

/** Prints an image after showing the platform print dialog. */
internal fun printImageWithDialog(owner: java.awt.Window?, image: BufferedImage): PrintOriginalResult {
    if (owner == null) return PrintOriginalResult.Failed
    return try {
        val job = PrinterJob.getPrinterJob()
        job.setPrintable(MediaPrintable(image))
        // Cancelling the dialog prints nothing.
        if (!job.printDialog()) return PrintOriginalResult.Cancelled
        job.print()
        PrintOriginalResult.Printed
    } catch (e: Exception) {
        PrintOriginalResult.Failed
    }
}

/** Default file name: "<sanitized chat>-YYYYMMDD-HHMMSS.<ext>". ext from the mime type, else magic bytes, else bin. */
internal fun defaultExportFileName(
    chatName: String,
    messageTimestamp: String,
    mimeType: String?,
    headBytes: ByteArray,
): String {
    val safeChat = sanitizeWindowsFileName(chatName.ifBlank { "chat" })
    val stamp = formatExportTimestamp(messageTimestamp)
    // With a mime type, the magic-byte category is passed as a hint; without one, the extension
    // comes from the bytes alone.
    val ext = if (mimeType.isNullOrBlank()) magicExtension(headBytes)
              else DesktopMediaOpener.extensionFor(mimeType, magicMediaType(headBytes))
    return "$safeChat-$stamp.$ext"
}

/** Strip control + the 9 reserved Windows chars (\ / : * ? " < > |), trim trailing dots/spaces (Windows rejects them), fall back to "chat" if empty. */
private fun sanitizeWindowsFileName(raw: String): String {
    val cleaned = buildString {
        for (ch in raw) {
            // Drops chars below 0x20 and the nine reserved chars, e.g. "a/b:c" becomes "abc".
            if (ch.code >= 0x20 && ch !in "<>:\"/\\|?*") append(ch)
        }
    }.trimEnd('.', ' ')
    // A name made only of dots or spaces trims to empty and becomes "chat".
    return cleaned.ifBlank { "chat" }
}

/** "20260722-102247" from the message's own timestamp (UTC), or the epoch if it can't be parsed. */
private fun formatExportTimestamp(messageTimestamp: String): String {
    val instant = runCatching { Instant.parse(messageTimestamp) }.getOrElse {
        Instant.ofEpochMilli(0)
    }
    // The time is always formatted in UTC, so the same message gets the same name in any local
    // zone.
    val fmt = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)
    return fmt.format(instant)
}

private fun magicMediaType(head: ByteArray): String = when {
    // These checks mirror magicExtension; both lists must change together so the category and
    // extension agree.
    head.size >= 3 && head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() && head[2] == 0xFF.toByte() -> "image"
    head.size >= 8 && head[0] == 0x89.toByte() && head[1] == 'P'.code.toByte() && head[2] == 'N'.code.toByte() && head[3] == 'G'.code.toByte() -> "image"
    head.size >= 6 && head[0] == 'G'.code.toByte() && head[1] == 'I'.code.toByte() && head[2] == 'F'.code.toByte() -> "image"
    head.size >= 12 && String(head, 0, 4, Charsets.US_ASCII) == "RIFF" && String(head, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image"
    // This reads bytes 4..7, hence the 8-byte minimum.
    head.size >= 8 && String(head, 4, 4, Charsets.US_ASCII) == "ftyp" -> "video"
    else -> "attachment"
}

private fun magicExtension(head: ByteArray): String = when {
    head.size >= 3 && head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() && head[2] == 0xFF.toByte() -> "jpg"
    head.size >= 8 && head[0] == 0x89.toByte() && head[1] == 'P'.code.toByte() && head[2] == 'N'.code.toByte() && head[3] == 'G'.code.toByte() -> "png"
    head.size >= 6 && head[0] == 'G'.code.toByte() && head[1] == 'I'.code.toByte() && head[2] == 'F'.code.toByte() -> "gif"
    head.size >= 12 && String(head, 0, 4, Charsets.US_ASCII) == "RIFF" && String(head, 8, 4, Charsets.US_ASCII) == "WEBP" -> "webp"
    head.size >= 8 && String(head, 4, 4, Charsets.US_ASCII) == "ftyp" -> "mp4"
    else -> "bin"
}

/** Checks whether the original media is still on the server: Present, Gone, AuthRevoked, or Unknown when it can't be told. */
internal fun checkMediaOnServer(
    config: AuthConfig,
    message: ChatMessage,
    connectTimeoutMs: Int = 5_000,
    readTimeoutMs: Int = 10_000,
): MediaServerCheck {
    // With no URL, no request is made.
    val url = message.mediaAbsoluteUrl(config) ?: return MediaServerCheck.Unknown("empty url")
    return try {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            this.connectTimeout = connectTimeoutMs
            this.readTimeout = readTimeoutMs
            // Don't download the whole file just to read the status; ask for one byte.
            setRequestProperty("Range", "bytes=0-0")
            if (message.mediaRequiresAuth(config)) {
                setRequestProperty("Authorization", "Bearer ${config.apiKey}")
            }
        }
        try {
            // Reading responseCode sends the request, so connect and read failures surface here
            // and reach the catches below.
            val code = connection.responseCode
            when {
                code in 200..299 -> MediaServerCheck.Present
                else -> {
                    // A missing error stream gives an empty body, and only the first 4096 chars
                    // are classified.
                    val body = connection.errorStream
                        ?.bufferedReader()
                        ?.use { it.readText() }
                        .orEmpty()
                        .take(4096)
                    classifyMediaServerError(
                        status = code,
                        body = body,
                        authRevokedHeader = connection.getHeaderField("X-Auth-Revoked"),
                    )
                }
            }
        } finally {
            // This runs even when reading the error body throws.
            connection.disconnect()
        }
    } catch (e: SocketTimeoutException) {
        MediaServerCheck.Unknown("timeout")
    } catch (e: Exception) {
        MediaServerCheck.Unknown("io")
    }
}

/** Classify an error response from its status, the JSON body's `error`/`reason` fields and the X-Auth-Revoked header. */
internal fun classifyMediaServerError(status: Int, body: String, authRevokedHeader: String?): MediaServerCheck {
    // A non-JSON or empty body leaves error and reason null, so only the status and header can
    // decide.
    val json = runCatching { JSONObject(body) }.getOrNull()
    // optString returns "" for a missing key; takeIf turns that into null.
    val error = json?.optString("error")?.takeIf { it.isNotBlank() }
    val reason = json?.optString("reason")?.takeIf { it.isNotBlank() }
    return when {
        // Gone only when the body names a missing media or chat. A bare 404 or a
        // 404 with any other body is inconclusive.
        status == 404 && (error == "Media not found" || error == "Chat not found") -> MediaServerCheck.Gone
        status == 401 -> when {
            // Revoked only when the header is set OR the body names the case. A
            // 401 with neither is Unknown.
            authRevokedHeader == "1" || reason == "signed_in_elsewhere" -> MediaServerCheck.AuthRevoked
            else -> MediaServerCheck.Unknown("401")
        }
        else -> MediaServerCheck.Unknown("status $status")
    }
}

/** Deletes the locally stored media file and any copy opened for preview. */
internal fun deleteMediaLocalCopies(message: ChatMessage) {
    // A missing or blank type falls back to "attachment", the same default magicMediaType returns.
    val type = message.media?.type?.takeIf { it.isNotBlank() } ?: "attachment"
    // A missing file is skipped, and delete failures are ignored.
    DesktopMediaStore.getLocalFile(message.messageId, type)?.delete()
    DesktopMediaOpener.openedCopyFor(message)?.delete()
}
