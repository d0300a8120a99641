/*
 * Turns raw chat data into display text. Titles and sender names are cleaned, and null is returned
 * when only a JID, number, id or generic title is left. ISO timestamps are parsed and shown as
 * relative dates in a UI language. Both cleaners rely on genericDisplayTitles and
 * isTechnicalIdentifier. formatRelativeDate uses the label set from chatPreviewLabels.
 */
package com.belneto.whatsappcompanion

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Checks a letters-and-digits-only copy for length and digits, and checks the raw value for '@'
 * and the hex pattern.
 */
private fun isTechnicalIdentifier(value: String): Boolean {
    val compact = value.filter { it.isLetterOrDigit() }
    return when {
        // A value with no letters or digits is never treated as technical, even if it would match
        // the hex regex below.
        compact.isBlank() -> false
        // Numbers are caught whatever their punctuation: "+60 12-345 6789" compacts to 11 digits.
        compact.all(Char::isDigit) && compact.length >= 8 -> true
        value.contains("@") -> true
        value.matches(Regex("^[0-9a-fA-F-]{24,}$")) -> true
        else -> false
    }
}

/**
 * Whitespace is collapsed before the checks, so "  Team\n Chat " becomes "Team Chat".
 */
internal fun cleanHumanTitle(title: String): String? {
    val cleaned = stripJidSuffix(title)
        .replace(Regex("\\s+"), " ")
        .trim()
    return when {
        cleaned.isBlank() -> null
        cleaned.lowercase(Locale.US) in genericDisplayTitles -> null
        isTechnicalIdentifier(cleaned) -> null
        else -> cleaned
    }
}

/**
 * The resolved code picks one of the ms, ta or zh label sets. Any other code gets English with
 * Locale.US.
 */
private fun chatPreviewLabels(uiLanguage: String): ChatPreviewLabels {
    return when (resolveUiLanguageCode(uiLanguage)) {
        "ms" -> ChatPreviewLabels(
            noMessages = "Belum ada mesej",
            message = "Mesej",
            nonText = "Mesej bukan teks",
            voice = "Mesej suara",
            photo = "Foto",
            video = "Video",
            document = "Dokumen",
            sticker = "Pelekat",
            location = "Lokasi",
            viewOnce = "Mesej sekali lihat",
            you = "Anda",
            yesterday = "Semalam",
            locale = Locale("ms", "MY")
        )
        "ta" -> ChatPreviewLabels(
            noMessages = "இன்னும் செய்திகள் இல்லை",
            message = "செய்தி",
            nonText = "உரை அல்லாத செய்தி",
            voice = "குரல் செய்தி",
            photo = "புகைப்படம்",
            video = "காணொளி",
            document = "ஆவணம்",
            sticker = "ஸ்டிக்கர்",
            location = "இடம்",
            viewOnce = "View-once message",
            you = "நீங்கள்",
            yesterday = "நேற்று",
            locale = Locale("ta", "IN")
        )
        "zh" -> ChatPreviewLabels(
            noMessages = "暂无消息",
            message = "消息",
            nonText = "非文本消息",
            voice = "语音消息",
            photo = "照片",
            video = "视频",
            document = "文档",
            sticker = "贴纸",
            location = "位置",
            viewOnce = "阅后即焚消息",
            you = "你",
            yesterday = "昨天",
            locale = Locale.SIMPLIFIED_CHINESE
        )
        else -> ChatPreviewLabels(
            noMessages = "No messages yet",
            message = "Message",
            nonText = "Non-text message",
            voice = "Voice message",
            photo = "Photo",
            video = "Video",
            document = "Document",
            sticker = "Sticker",
            location = "Location",
            viewOnce = "View-once message",
            you = "You",
            yesterday = "Yesterday",
            locale = Locale.US
        )
    }
}

/**
 * Unlike cleanHumanTitle, this does not collapse inner whitespace. A null name is handled like a
 * blank one.
 */
fun cleanSenderName(name: String?): String? {
    val trimmed = name?.trim().orEmpty()
    if (trimmed.isBlank()) return null
    // Strip any JID suffix
    val stripped = stripJidSuffix(trimmed)
    if (stripped.isBlank()) return null
    val lower = stripped.lowercase(Locale.US)
    if (lower in genericDisplayTitles || isTechnicalIdentifier(stripped)) return null
    return stripped
}

/**
 * Example: "60123456789" has the national part "123456789" (9 digits), which gives "+60 12-345
 * 6789".
 */
private fun formatLikelyPhoneNumber(value: String): String? {
    val digits = value
        .removePrefix("+")
        .filter(Char::isDigit)
    // Digit counts outside 9 to 15 return null rather than a guessed format.
    if (digits.length !in 9..15) return null
    return when {
        digits.startsWith("60") && digits.length >= 10 -> {
            val national = digits.drop(2)
            when (national.length) {
                9 -> "+60 ${national.take(2)}-${national.substring(2, 5)} ${national.drop(5)}"
                10 -> "+60 ${national.take(2)}-${national.substring(2, 6)} ${national.drop(6)}"
                else -> "+60 " + national.chunked(3).joinToString(" ")
            }
        }
        // "12345678901" becomes "+1 234 567 8901". Other lengths fall back to groups of three.
        digits.startsWith("1") && digits.length == 11 -> {
            "+1 ${digits.substring(1, 4)} ${digits.substring(4, 7)} ${digits.drop(7)}"
        }
        else -> "+" + digits.chunked(3).joinToString(" ")
    }
}


/**
 * Parsers are tried in list order, so the fractional-second forms get the first attempt.
 */
private val isoParsers = listOf(
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US),
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
).onEach {
    // The quoted 'Z' is only a literal, so UTC is set here to read those times as UTC.
    it.timeZone = TimeZone.getTimeZone("UTC")
}

internal fun parseIsoDate(raw: String): Date? {
    for (parser in isoParsers) {
        try {
            // SimpleDateFormat is not thread-safe, and these instances are shared, so each parse
            // locks its parser.
            return synchronized(parser) { parser.parse(raw) }
        } catch (_: Exception) {
            continue
        }
    }
    return null
}

internal fun formatRelativeDate(date: Date, uiLanguage: String): String {
    val labels = chatPreviewLabels(uiLanguage)
    val now = Date()
    val diffMs = now.time - date.time
    // Whole days truncate toward zero. For example, 30 hours ago gives 1, which shows as
    // "Yesterday", and 3 days gives a weekday name.
    val diffDays = diffMs / (1000 * 60 * 60 * 24)

    val timeFormat = SimpleDateFormat("h:mm a", labels.locale)
    val dateFormat = SimpleDateFormat("MMM d", labels.locale)
    val dayNameFormat = SimpleDateFormat("EEE", labels.locale)

    return when {
        // Integer truncation means times up to a day in the future give 0. Only times at least a
        // day ahead reach this branch.
        diffDays < 0 -> timeFormat.format(date)
        diffDays < 1 -> timeFormat.format(date)
        diffDays < 2 -> labels.yesterday
        diffDays < 7 -> dayNameFormat.format(date)
        else -> dateFormat.format(date)
    }
}

/**
 * Entries must stay lowercase, because callers compare against Locale.US lowercased text.
 */
private val genericDisplayTitles = setOf(
    "group chat",
    "whatsapp contact",
    "channel",
    "broadcast list",
    "unknown"
)
