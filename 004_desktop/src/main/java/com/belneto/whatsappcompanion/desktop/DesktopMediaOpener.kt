package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import java.awt.Desktop
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens a message's media file in the desktop OS's default application. */
object DesktopMediaOpener {
    private val openDirectory = File(System.getProperty("java.io.tmpdir"), "florechat-open")

    suspend fun open(config: AuthConfig, message: ChatMessage): Boolean = withContext(Dispatchers.IO) {
        // View-once media is never handed to an outside application.
        if (message.isViewOnce) return@withContext false
        val media = message.media ?: return@withContext false
        val stored = DesktopMediaStore.fetchAndStore(config, message) ?: return@withContext false
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) return@withContext false
            openDirectory.mkdirs()
            val target = File(openDirectory, "${safeName(message.messageId)}.${extensionFor(media.mimeType, media.type)}")
            // The copy is skipped when a file of the same length already sits at the target, so
            // repeated opens reuse it.
            if (!target.isFile || target.length() != stored.length()) stored.copyTo(target, overwrite = true)
            Desktop.getDesktop().open(target)
            true
        } catch (error: Exception) {
            // Any failure while copying or opening the file is reported as not opened.
            false
        }
    }

    /** The copy [open] left in the open directory for [message], or null when there is none. */
    fun openedCopyFor(message: ChatMessage): File? {
        val media = message.media ?: return null
        return File(openDirectory, "${safeName(message.messageId)}.${extensionFor(media.mimeType, media.type)}")
            .takeIf { it.isFile }
    }

    private val openableExtensions = setOf(
        "jpg", "png", "gif", "webp", "bmp", "heic", "tiff", "avif",
        "mp3", "mpeg", "ogg", "opus", "aac", "m4a", "wav", "amr", "flac",
        "mp4", "mkv", "mov", "webm", "3gpp",
        "pdf", "txt", "rtf", "csv", "zip",
    )

    internal fun extensionFor(mimeType: String?, type: String): String {
        // For example, "audio/mpeg; x=y" gives subtype "mpeg", which becomes "mp3" for type
        // "audio". A missing MIME type falls back to the type name, then "bin". Any other
        // subtype outside the known media extensions becomes "bin".
        val subtype = mimeType.orEmpty().substringAfterLast('/', "").substringBefore(';').trim().lowercase()
        return when (subtype) {
            "jpeg" -> "jpg"
            "mpeg" -> when (type.lowercase()) { "audio" -> "mp3"; else -> "mpeg" }
            "x-matroska" -> "mkv"
            "quicktime" -> "mov"
            "" -> type.lowercase().ifBlank { "bin" }
            else -> subtype.takeIf { it in openableExtensions } ?: "bin"
        }
    }

    /**
     * Any character other than letters, digits, '.', '_' or '-' becomes '_', so "a/b" gives "a_b"
     * and stays inside the open directory; a blank id gives "media".
     */
    private fun safeName(messageId: String): String =
        messageId.map { if (it.isLetterOrDigit() || it == '.' || it == '_' || it == '-') it else '_' }
            .joinToString("").ifBlank { "media" }
}
