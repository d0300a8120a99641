/*
 * Keeps each message ID's source text and edited flag in one JSON file, and rereads the whole file
 * on every save and get.
 */
package com.belneto.whatsappcompanion.desktop

import java.io.File
import org.json.JSONObject

class DesktopOutgoingSourceStoreBackend(private val file: File) {
    @Synchronized
    fun save(messageId: String, sourceText: String, edited: Boolean) {
        val root = readRoot().apply {
            put(messageId, JSONObject().put("source_text", sourceText).put("edited", edited))
        }
        file.parentFile?.mkdirs()
        // Write to a sibling .tmp file first, then rename it over the target; if the rename fails,
        // the file is written directly instead.
        val temporaryFile = File(file.parentFile, "${file.name}.tmp")
        temporaryFile.writeText(root.toString(), Charsets.UTF_8)
        if (!temporaryFile.renameTo(file)) {
            file.writeText(root.toString(), Charsets.UTF_8)
            temporaryFile.delete()
        }
    }

    @Synchronized
    fun get(messageId: String): DesktopOutgoingSourceMetadata? {
        val item = readRoot().optJSONObject(messageId) ?: return null
        val sourceText = item.optString("source_text")
        // Blank source text counts as absent.
        if (sourceText.trim().isEmpty()) return null
        return DesktopOutgoingSourceMetadata(sourceText, item.optBoolean("edited", false))
    }

    /**
     * A missing or malformed file reads as an empty object, so the next save replaces its
     * contents.
     */
    private fun readRoot(): JSONObject = try {
        if (file.isFile) JSONObject(file.readText(Charsets.UTF_8)) else JSONObject()
    } catch (_: Throwable) {
        JSONObject()
    }
}
