package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.fetchMediaBytes
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Local copies of message media, one file per message under `<user.home>/.florechat/media`, named
 * `<message id>.<media type>` (a blank type is stored as "attachment"). Files are downloaded once
 * through [fetchMediaBytes] and reused until they are evicted, cleared or deleted.
 */
object DesktopMediaStore {
    /**
     * Once the stored files add up to more than this, [evictOldFiles] deletes the least recently
     * used ones until the total fits again.
     */
    private const val MAX_STORE_BYTES = 2L * 1024L * 1024L * 1024L

    private val directory: File
        get() = File(System.getProperty("user.home"), ".florechat/media")

    /**
     * The stored file for [messageId] and media [type], or null when none is stored. Never
     * downloads.
     */
    fun getLocalFile(messageId: String, type: String): File? =
        fileFor(messageId, type).takeIf { it.isFile }

    /**
     * Returns the stored file of [message]'s media, downloading and storing it first when no copy
     * exists. Null when the message has no media or the download fails. Blocking: call it off the
     * UI thread.
     */
    fun fetchAndStore(config: AuthConfig, message: ChatMessage): File? {
        val media = message.media ?: return null
        val target = fileFor(message.messageId, media.type.ifBlank { "attachment" })
        if (target.isFile) {
            // A hit counts as a use, so eviction removes the files that were read longest ago.
            target.setLastModified(System.currentTimeMillis())
            return target
        }
        val bytes = fetchMediaBytes(config, message) ?: return null
        return try {
            directory.mkdirs()
            // Written to a temporary name first and then moved over the target, so a reader never
            // sees a half-written file and two concurrent downloads of one message both end whole.
            val part = File.createTempFile("${target.name}.", ".part", directory)
            try {
                part.writeBytes(bytes)
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } finally {
                part.delete()
            }
            target
        } catch (error: Exception) {
            null
        }
    }

    /** Total size and number of the stored files. */
    suspend fun usage(): MediaUsage = withContext(Dispatchers.IO) {
        val files = storedFiles()
        MediaUsage(files.sumOf { it.length() }, files.size)
    }

    /** Deletes every stored file; the in-memory image cache is left alone. */
    fun clear() {
        storedFiles().forEach { runCatching { it.delete() } }
    }

    /** Deletes every stored file and empties the in-memory cache of decoded images. */
    suspend fun clearAll() = withContext(Dispatchers.IO) {
        clear()
        DesktopMediaCache.clear()
    }

    /**
     * Deletes the least recently used files while the store holds more than [MAX_STORE_BYTES].
     */
    fun evictOldFiles() {
        val files = storedFiles().sortedBy { it.lastModified() }
        var total = files.sumOf { it.length() }
        for (file in files) {
            if (total <= MAX_STORE_BYTES) break
            val size = file.length()
            if (file.delete()) total -= size
        }
    }

    /**
     * Deletes [message]'s stored files, whatever type they were stored under, and the copy opened
     * for it with the system app.
     */
    fun deleteLocalCopies(message: ChatMessage) {
        val prefix = "${safeName(message.messageId)}."
        storedFiles().filter { it.name.startsWith(prefix) && '.' !in it.name.removePrefix(prefix) }
            .forEach { runCatching { it.delete() } }
        DesktopMediaOpener.openedCopyFor(message)?.let { runCatching { it.delete() } }
    }

    /** Stored media files only: downloads still being written (".part") are not counted. */
    private fun storedFiles(): List<File> =
        directory.listFiles()?.filter { it.isFile && !it.name.endsWith(".part") }.orEmpty()

    private fun fileFor(messageId: String, type: String): File =
        File(directory, "${safeName(messageId)}.${safeName(type)}")

    /**
     * Any character other than a letter, digit, '_' or '-' becomes '_', so an id stays one file
     * name inside the store folder; a blank value gives "media".
     */
    private fun safeName(value: String): String =
        value.map { if (it.isLetterOrDigit() || it == '_' || it == '-') it else '_' }
            .joinToString("").ifBlank { "media" }
}
