/*
 * Parses message timestamps against several UTC date patterns and builds a millisecond sort key
 * from the result. Also maps UI languages to timestamp locales and normalizes strings for
 * comparison.
 */
package com.belneto.whatsappcompanion

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Unparseable timestamps give 0, so they all sort at the epoch.
 */
fun ChatMessage.sortKeyMillis(): Long = parseMessageDate(messageTimestamp)?.time ?: 0L

/**
 * Codes other than zh, ms and ta fall back to Locale.US.
 */
internal fun messageTimestampLocale(uiLanguage: String): Locale =
    when (resolveUiLanguageCode(uiLanguage)) {
        "zh" -> Locale.SIMPLIFIED_CHINESE
        "ms" -> Locale("ms", "MY")
        "ta" -> Locale("ta", "IN")
        else -> Locale.US
    }

/**
 * For example, "…:00.500Z" matches the first pattern, while "…:00Z" fails it and matches the
 * second.
 */
private val messageDateParsers = listOf(
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US),
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
).onEach { parser ->
    parser.timeZone = TimeZone.getTimeZone("UTC")
}

// SimpleDateFormat is not thread-safe, so the shared parsers are used under a lock.
internal fun parseMessageDate(raw: String): Date? = synchronized(messageDateParsers) {
    // The first parser that succeeds wins; null if every parser throws.
    messageDateParsers.firstNotNullOfOrNull { parser ->
        try {
            parser.parse(raw)
        } catch (_: Exception) {
            null
        }
    }
}

/**
 * For example, "  Hello\tWorld " becomes "hello world".
 */
internal fun String.normalizeForComparison(): String =
    trim().replace(Regex("\\s+"), " ").lowercase(Locale.US)
