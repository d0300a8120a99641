/*
 * Holds one message attachment read from a JSON object and turns its raw duration, byte size and
 * MIME type into short display strings. fromJson builds the instance, and each label method reads
 * only the fields and returns null when its field is absent or unusable.
 */
package com.belneto.whatsappcompanion

import java.util.Locale
import org.json.JSONObject

data class MessageMedia(
    val type: String,
    val mimeType: String?,
    val url: String?,
    val availableOnServer: Boolean,
    val fileSize: Long?,
    val durationSeconds: Int?,
    val caption: String?,
    val transcriptionStatus: String?,
    val transcriptionText: String?,
    val transcriptionError: String?
) {
    fun durationLabel(): String? {
        // Formats as minutes and zero-padded seconds, so 125 gives 2:05; zero or negative
        // durations yield null.
        val seconds = durationSeconds ?: return null
        if (seconds <= 0) return null
        val minutes = seconds / 60
        val remaining = seconds % 60
        return "%d:%02d".format(minutes, remaining)
    }

    fun fileSizeLabel(): String? {
        val bytes = fileSize ?: return null
        if (bytes <= 0) return null
        val units = listOf("B", "KB", "MB", "GB")
        var value = bytes.toDouble()
        var idx = 0
        // Each division by 1024 moves up one unit, stopping at GB however large the size; 1536
        // bytes ends as 1.5 with KB, while 500 bytes stays an integer 500 B.
        while (value >= 1024.0 && idx < units.lastIndex) {
            value /= 1024.0
            idx++
        }
        return if (idx == 0) "${bytes} ${units[idx]}" else "%.1f %s".format(value, units[idx])
    }

    fun mimeShortLabel(): String? {
        val mime = mimeType ?: return null
        if (mime.isBlank()) return null
        // Keeps what follows the last slash and drops any parameters, so "audio/ogg; codecs=opus"
        // gives OGG; a value with no slash yields null.
        val subtypeWithParameters = mime.substringAfterLast('/', "")
        val subtype = subtypeWithParameters.substringBefore(';').trim()
        if (subtype.isBlank()) return null
        return subtype.uppercase(Locale.US)
    }

    companion object {
        fun fromJson(json: JSONObject): MessageMedia {
            return MessageMedia(
                type = json.optString("type", ""),
                mimeType = json.optionalString("mime_type"),
                url = json.optionalString("url"),
                availableOnServer = if (json.has("available_on_server") && !json.isNull("available_on_server")) {
                    json.optBoolean("available_on_server", true)
                } else {
                    true
                },
                fileSize = json.optionalLong("file_size"),
                durationSeconds = json.optionalInt("duration_seconds"),
                caption = json.optionalString("caption"),
                transcriptionStatus = json.optionalString("transcription_status"),
                transcriptionText = json.optionalString("transcription_text"),
                transcriptionError = json.optionalString("transcription_error")
            )
        }
    }
}
