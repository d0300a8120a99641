/*
 * Turns raw chat data into display text. It drops names that are placeholders or machine
 * identifiers, formats phone-like digit strings, parses timestamp strings in several ISO-style
 * shapes, and renders relative dates and preview labels in the current UI language. The label
 * lookups in chatPreviewLabels and contactCardLabel both switch on the code returned by
 * resolveUiLanguageCode and fall back to English. The data classes carry chat-list, thread and
 * message-bubble values.
 */
package com.belneto.whatsappcompanion

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Names are lowercased with Locale.US before they are checked against this set, so every entry
 * must be written in lowercase.
 */
private val genericDisplayTitles = setOf(
    "broadcast list",
    "channel",
    "group chat",
    "unknown",
    "whatsapp contact"
)

/**
 * These patterns are tried in this order by parseIsoDate. onEach returns the same list after it
 * sets UTC on each parser. Because of that, the quoted 'Z' patterns and the plain space-separated
 * pattern read their times as UTC, while the unquoted Z patterns take a numeric offset such as
 * +0800 from the text.
 */
private val isoParsers = listOf(
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US),
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
).onEach { it.timeZone = TimeZone.getTimeZone("UTC") }

private fun isTechnicalIdentifier(value: String): Boolean {
    val compact = value.filter { it.isLetterOrDigit() }
    // A value with no letters or digits, such as "@" alone, counts as not technical, even if it
    // contains "@".
    if (compact.isBlank()) return false
    // For example, "+60 12-345 6789" compacts to "60123456789", which is 11 digits, so it is
    // treated as a number rather than a name.
    if (compact.all { it.isDigit() } && compact.length >= 8) return true
    if (value.contains("@")) return true
    // The whole value must be 24 or more hex digits or hyphens.
    return Regex("^[0-9a-fA-F-]{24,}$").matches(value)
}

private fun cleanHumanTitle(value: String): String? {
    // This collapses each run of whitespace into one space, so "Ann   Lee" becomes "Ann Lee".
    // cleanSenderName, by contrast, only trims the ends.
    val stripped = value.stripJidSuffix().replace(Regex("\\s+"), " ").trim()
    if (stripped.isBlank()) return null
    if (stripped.lowercase(Locale.US) in genericDisplayTitles) return null
    if (isTechnicalIdentifier(stripped)) return null
    return stripped
}

internal data class ChatPreviewLabels(
    val noMessagesYet: String,
    val genericMessage: String,
    val nonTextMessage: String,
    val voiceMessage: String,
    val photoMessage: String,
    val videoMessage: String,
    val documentMessage: String,
    val stickerMessage: String,
    val locationMessage: String,
    val viewOnceMessage: String,
    val you: String,
    val yesterday: String,
    val locale: Locale
)

/**
 * Any code other than "ms", "ta" or "zh" gets the English labels and Locale.US. The locale chosen
 * here also drives the date formats in formatRelativeDate.
 */
private fun chatPreviewLabels(uiLanguage: String?): ChatPreviewLabels =
    when (resolveUiLanguageCode(uiLanguage)) {
        "ms" -> ChatPreviewLabels(
            noMessagesYet = "Belum ada mesej",
            genericMessage = "Mesej",
            nonTextMessage = "Mesej bukan teks",
            voiceMessage = "Mesej suara",
            photoMessage = "Foto",
            videoMessage = "Video",
            documentMessage = "Dokumen",
            stickerMessage = "Pelekat",
            locationMessage = "Lokasi",
            viewOnceMessage = "Mesej sekali lihat",
            you = "Anda",
            yesterday = "Semalam",
            locale = Locale("ms", "MY")
        )
        "ta" -> ChatPreviewLabels(
            noMessagesYet = "இன்னும் செய்திகள் இல்லை",
            genericMessage = "செய்தி",
            nonTextMessage = "உரை அல்லாத செய்தி",
            voiceMessage = "குரல் செய்தி",
            photoMessage = "புகைப்படம்",
            videoMessage = "காணொளி",
            documentMessage = "ஆவணம்",
            stickerMessage = "ஸ்டிக்கர்",
            locationMessage = "இடம்",
            viewOnceMessage = "View-once message",
            you = "நீங்கள்",
            yesterday = "நேற்று",
            locale = Locale("ta", "IN")
        )
        "zh" -> ChatPreviewLabels(
            noMessagesYet = "暂无消息",
            genericMessage = "消息",
            nonTextMessage = "非文本消息",
            voiceMessage = "语音消息",
            photoMessage = "照片",
            videoMessage = "视频",
            documentMessage = "文档",
            stickerMessage = "贴纸",
            locationMessage = "位置",
            viewOnceMessage = "阅后即焚消息",
            you = "你",
            yesterday = "昨天",
            locale = Locale.SIMPLIFIED_CHINESE
        )
        else -> ChatPreviewLabels(
            noMessagesYet = "No messages yet",
            genericMessage = "Message",
            nonTextMessage = "Non-text message",
            voiceMessage = "Voice message",
            photoMessage = "Photo",
            videoMessage = "Video",
            documentMessage = "Document",
            stickerMessage = "Sticker",
            locationMessage = "Location",
            viewOnceMessage = "View-once message",
            you = "You",
            yesterday = "Yesterday",
            locale = Locale.US
        )
    }

/**
 * The check ignores case and surrounding whitespace. A null type becomes "" and so returns false.
 */
fun isContactMessageType(type: String?): Boolean =
    when (type?.trim()?.lowercase(Locale.ROOT).orEmpty()) {
        "contact", "contacts" -> true
        else -> false
    }

fun contactCardLabel(uiLanguage: String): String =
    when (resolveUiLanguageCode(uiLanguage)) {
        "ms" -> "Kad kenalan"
        "ta" -> "தொடர்பு அட்டை"
        "zh" -> "名片"
        else -> "Contact card"
    }

fun contactCardListPreviewLine(name: String?, uiLanguage: String): String {
    val label = contactCardLabel(uiLanguage)
    val trimmed = name?.trim().orEmpty()
    // A blank name shows only the label. Otherwise the result reads, for example, "Contact card:
    // Ann".
    return if (trimmed.isEmpty()) label else "$label: $trimmed"
}

/**
 * A null, blank or placeholder name, or a machine identifier, returns null. In each of those cases
 * the caller has no name to show.
 */
fun String?.cleanSenderName(): String? {
    if (this == null) return null
    val trimmed = this.trim()
    if (trimmed.isBlank()) return null
    val stripped = trimmed.stripJidSuffix()
    if (stripped.isBlank()) return null
    if (stripped.lowercase(Locale.US) in genericDisplayTitles) return null
    if (isTechnicalIdentifier(stripped)) return null
    return stripped
}

// Formats a digit string as an international number; Malaysian (+60) and NANP (+1) numbers get their usual grouping.
private fun String.formatLikelyPhoneNumber(): String? {
    val cleaned = if (startsWith("+")) drop(1) else this
    val digits = cleaned.filter { it.isDigit() }
    // Any non-digit characters are dropped before this length check. Fewer than 9 or more than 15
    // digits yields null.
    if (digits.length !in 9..15) return null
    // Example: "60123456789" has a 9-digit national part, "123456789", so it becomes "+60 12-345
    // 6789". A 10-digit national part such as "1123456789" becomes "+60 11-2345 6789". Other
    // lengths are grouped in threes, for example "+60 123 456 78".
    return if (digits.startsWith("60") && digits.length >= 10) {
        val national = digits.drop(2)
        when (national.length) {
            9 -> "+60 " + national.substring(0, 2) + "-" + national.substring(2, 5) + " " + national.substring(5)
            10 -> "+60 " + national.substring(0, 2) + "-" + national.substring(2, 6) + " " + national.substring(6)
            else -> "+60 " + national.chunked(3).joinToString(" ")
        }
    } else if (digits.startsWith("1") && digits.length == 11) {
        "+1 " + digits.substring(1, 4) + " " + digits.substring(4, 7) + " " + digits.substring(7)
    } else {
        "+" + digits.chunked(3).joinToString(" ")
    }
}

/**
 * The first parser that succeeds wins. SimpleDateFormat.parse(String) need not consume the whole
 * string, so trailing text after a match is ignored.
 */
private fun parseIsoDate(raw: String): Date? {
    for (parser in isoParsers) {
        try {
            // On failure, parse throws ParseException, which is caught so the next pattern can be
            // tried.
            return parser.parse(raw)
        } catch (e: Exception) {
            // Not this format; try the next one.
        }
    }
    return null
}


data class ChatListItem(
    val chatJid: String,
    val title: String,
    val kind: String,
    val isSaved: Boolean,
    val avatarUrl: String,
    val unreadCount: Int,
    val accent: String,
    val archivedState: String,
    val latestMessagePreview: String,
    val latestMessageAt: String,
    val participantUpdatedAt: String,
    val latestLiveSyncAt: String,
    val latestSyncedLabel: String,
    val saveStatusLabel: String
)

/**
 * Only messageId, senderName, direction, type, body and at must be given; every other field has a
 * default.
 */
data class MessageBubbleItem(
    val messageId: Long,
    val senderName: String?,
    val direction: String,
    val type: String,
    val messageKey: String? = null,
    val readStatus: String? = null,
    val body: String?,
    val at: String,
    val mediaRef: String? = null,
    val remotePayloadRef: String? = null,
    val localPayloadRef: String? = null,
    val localPreviewRef: String? = null,
    val mediaMime: String? = null,
    val mediaFilename: String? = null,
    val mediaSizeBytes: Long? = null,
    val reactions: List<MessageReaction> = emptyList()
)

data class MessageReaction(
    val emoji: String,
    val actorName: String? = null
)

data class ChatThreadSummary(
    val chatJid: String,
    val title: String,
    val kind: String? = "unknown",
    val isSaved: Boolean = false,
    val avatarUrl: String? = null,
    val unreadCount: Int,
    val laneLabel: String? = null,
    val accent: String? = null
)

/**
 * The result depends on elapsed time since now, not on calendar days. Because no time zone is set
 * on these formatters, they use the JVM default.
 */
private fun formatRelativeDate(date: Date, uiLanguage: String?): String {
    val labels = chatPreviewLabels(uiLanguage)
    val now = Date()
    val diffMs = now.time - date.time
    /**
     * This uses whole 24-hour periods of 86,400,000 ms. For example, 30 hours ago gives 1, which
     * shows the "yesterday" label. Ten hours ago gives 0 and shows the time, even if that time
     * fell on the previous calendar day.
     */
    val diffDays = diffMs / (1000 * 60 * 60 * 24)

    val timeFormatter = SimpleDateFormat("h:mm a", labels.locale)
    val dateFormatter = SimpleDateFormat("EEE", labels.locale)
    val fullDateFormatter = SimpleDateFormat("MMM d", labels.locale)

    return when {
        // Long division truncates toward zero, so a date up to one day in the future still gives
        // 0. Either way, the time is shown.
        diffDays < 0 -> timeFormatter.format(date) // Future date somehow
        diffDays < 1 -> timeFormatter.format(date) // Today: show time
        diffDays < 2 -> labels.yesterday // Yesterday
        // For 2 to 6 days ago, this shows the short weekday name in the label locale.
        diffDays < 7 -> dateFormatter.format(date) // This week: day name
        else -> fullDateFormatter.format(date) // Older: month day
    }
}
