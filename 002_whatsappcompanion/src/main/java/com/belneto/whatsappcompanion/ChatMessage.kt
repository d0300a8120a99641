package com.belneto.whatsappcompanion

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

private val messageDateParsers = listOf(
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US),
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
).onEach { parser -> parser.timeZone = TimeZone.getTimeZone("UTC") }

/**
 * Parses the `assistant_qa` object, or null when it is absent or not a
 * protocol-2 document entry with a non-blank document id and a known state
 * (`pending` or `done`).
 */
fun parseAssistantQa(json: JSONObject): AssistantQa? {
    val qa = json.let { if (it.has("assistant_qa") && !it.isNull("assistant_qa")) it.optJSONObject("assistant_qa") else null } ?: return null
    val protocol = qa.optInt("protocol", -1)
    if (protocol != 2) return null
    val mode = qa.optString("mode")
    if (mode != "document") return null
    val documentId = qa.optString("document_id").takeIf { it.isNotBlank() } ?: return null
    val state = qa.optString("state")
    if (state != "pending" && state != "done") return null
    // The isNull check stops an explicit JSON null from being read as text.
    val answerMessageId = if (qa.has("answer_message_id") && !qa.isNull("answer_message_id")) {
        qa.optString("answer_message_id").takeIf { it.isNotBlank() }
    } else {
        null
    }
    return AssistantQa(protocol, mode, documentId, state, answerMessageId)
}

/**
 * SimpleDateFormat keeps mutable state, so the shared parsers are used under one lock. The first
 * format that parses wins.
 */
private fun parseMessageDate(raw: String): Date? = synchronized(messageDateParsers) {
    for (parser in messageDateParsers) {
        val parsed = try {
            parser.parse(raw)
        } catch (_: Exception) {
            null
        }
        if (parsed != null) return parsed
    }
    null
}

/**
 * Sort key (epoch ms) for a [ChatMessage]; 0 when the timestamp cannot be parsed.
 */
fun ChatMessage.sortKeyMillis(): Long = parseMessageDate(messageTimestamp)?.time ?: 0L

private fun messageTimestampLocale(uiLanguage: String): Locale = when (resolveUiLanguageCode(uiLanguage)) {
    "ms" -> Locale("ms", "MY")
    "ta" -> Locale("ta", "IN")
    "zh" -> Locale.SIMPLIFIED_CHINESE
    else -> Locale.US
}

/**
 * For example, "  Hello \n World " becomes "hello world".
 */
private fun normalizeForComparison(value: String): String = value.trim().replace(Regex("\\s+"), " ").lowercase(Locale.US)
