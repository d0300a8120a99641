/*
 * Turns one backend JSON chat record into a ChatSummary and derives what a chat list row shows
 * from it: a title, a preview line, avatar initials and a relative timestamp. fromJson fills every
 * field and falls back to defaults for keys that are missing or null. displayTitle and
 * cleanSenderName rely on cleanHumanTitle, isTechnicalIdentifier and genericDisplayTitles to
 * reject raw identifiers and placeholder names, and use formatLikelyPhoneNumber as a fallback.
 * previewText and formatRelativeDate take their localized words from chatPreviewLabels. The
 * timestamp path goes through the shared UTC isoParsers. The trailing data classes are plain
 * holders with no behaviour.
 */
package com.belneto.whatsappcompanion

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Fields mirror the snake_case JSON keys read in fromJson, and the constructor defaults match the
 * defaults fromJson uses for absent keys.
 */
data class ChatSummary(
    val chatId: String,
    val sessionId: String,
    val sessionDisplayName: String?,
    val sessionPhoneJid: String?,
    val sessionAccountIndex: Int?,
    val title: String?,
    val displayName: String?,
    val chatType: String,
    val unreadCount: Int,
    val lastMessageAt: String?,
    val lastMessagePreview: String?,
    val lastMessageDirection: String?,
    val lastMessageSenderName: String?,
    val lastMessageSenderWaId: String?,
    val avatarUrl: String?,
    val displayNameSource: String? = null,
    val phoneE164: String? = null,
    val phoneJid: String? = null,
    val lidJid: String? = null,
    val peerLanguage: String? = null,
    val contactGender: String? = null,
    val canSend: Boolean = true,
    val sendTargetSource: String? = null,
    val readingLanguage: String = "zh",
    val outgoingLanguage: String = "en",
    val languageSource: String = "user",
    val notificationsMuted: Boolean = false,
    val shareReadTypingStatus: Boolean = true,
    val isPinned: Boolean = false,
    val disappearingMessagesEnabled: Boolean = false,
    val isBlocked: Boolean = false,
    val isHidden: Boolean = false,
    val externalChatId: String? = null,
    val channelType: String = "whatsapp",
    val autoTranslateText: Boolean = true,
    val autoTranslateAudio: Boolean = true,
    val canCategorize: Boolean = false,
    val rememberEnabled: Boolean = false,
    val isSelfChat: Boolean = false,
    val isAssistant: Boolean = false,
    val isWaBot: Boolean = false,
    val originSessionId: String? = null,
    val originLabel: String? = null,
    val readOnly: Boolean = false,
    val lastMessageType: String? = null,
) {
    fun displayTitle(): String {
        // raw is the first non-blank value of displayName, then title, then chatId, so it is never
        // null or blank unless chatId itself is blank.
        val raw = displayName?.takeIf { it.isNotBlank() }
            ?: title?.takeIf { it.isNotBlank() }
            ?: chatId
        val clean = stripJidSuffix(raw)
        val normalizedChatType = chatType.lowercase(Locale.US)
        // Channels are checked first, so a newsletter always shows the fixed label, even when it
        // has a real display name.
        if (normalizedChatType == "newsletter" || raw.contains("@newsletter", ignoreCase = true)) {
            return "Channel"
        }
        // displayName wins over title, but each must pass cleanHumanTitle, which rejects blank,
        // generic or identifier-like text; a rejected displayName lets a usable title through.
        for (candidate in listOf(displayName, title)) {
            val human = candidate?.let { cleanHumanTitle(it) }
            if (human != null) return human
        }
        if (
            normalizedChatType == "group" ||
            raw.contains("@g.us", ignoreCase = true)
        ) {
            // Groups keep the cleaned raw text unless it still looks technical (an '@', 8 or more
            // digits only, or a long hex/hyphen run), in which case the generic label is used.
            return clean.takeIf { !isTechnicalIdentifier(it) } ?: "Group chat"
        }
        if (
            normalizedChatType == "broadcast" ||
            raw.contains("@broadcast", ignoreCase = true)
        ) {
            return clean.takeIf { !isTechnicalIdentifier(it) } ?: "Broadcast list"
        }
        if (isTechnicalIdentifier(clean)) {
            // A contact counts as unresolved either from an "@lid" JID or from the backend's
            // send_target_source flag.
            val unresolvedWhatsAppId = raw.contains("@lid", ignoreCase = true) ||
                sendTargetSource == "unresolved:lid"
            val phoneLikeWhatsAppId = raw.contains("@s.whatsapp.net", ignoreCase = true)
            // Without a stored E.164 number there is nothing to show for an unresolved id, so the
            // generic contact label is returned before any phone formatting.
            if (unresolvedWhatsAppId && phoneE164 == null) return "WhatsApp contact"
            // A stored E.164 number is preferred over digits taken from the JID;
            // formatLikelyPhoneNumber returns null if it has fewer than 9 or more than 15 digits.
            phoneE164?.let { formatLikelyPhoneNumber(it)?.let { phone -> return phone } }
            if (phoneLikeWhatsAppId) {
                // Only phone-style JIDs are mined for digits; other technical identifiers fall
                // through to the generic label.
                formatLikelyPhoneNumber(clean)?.let { return it }
            }
            return "WhatsApp contact"
        }
        return clean
    }

    fun previewText(uiLanguage: String = "en"): String {
        val labels = chatPreviewLabels(uiLanguage)
        val preview = lastMessagePreview?.trim()?.takeIf { it.isNotBlank() }
        val normalized = when {
            // Contact cards are checked before the placeholder tokens, so a bracketed placeholder
            // preview is dropped and only the card label shows, while plain text is kept as the
            // contact name.
            isContactMessageType(lastMessageType) -> {
                val fallback = preview?.takeUnless { value -> value.startsWith("[") && value.endsWith("]") }
                contactCardListPreviewLine(fallback, uiLanguage)
            }
            // Exact bracketed tokens map to localized labels; any other text goes to the label
            // set's own localization.
            preview != null -> when (preview) {
            "[image]" -> labels.photo
            "[video]" -> labels.video
            "[audio]" -> labels.voice
            "[document]" -> labels.document
            "[sticker]" -> labels.sticker
            "[view_once]" -> labels.viewOnce
            "[non-text message]" -> labels.nonText
            else -> labels.localizeBackendPreview(preview)
            }
            // With no preview text but some trace of a last message (time, direction or sender),
            // the generic "Message" label is shown instead of "no messages".
            lastMessageAt != null || lastMessageDirection != null || lastMessageSenderName != null || lastMessageSenderWaId != null -> labels.message
            else -> labels.noMessages
        }
        // The empty-chat label never gets a sender prefix.
        if (normalized == labels.noMessages) return normalized
        // Group detection here checks chatType and displayName only, not chatId.
        val isGroup = chatType.lowercase(Locale.US) == "group" || displayName?.contains("@g.us", ignoreCase = true) == true
        return if (isGroup) {
            when {
                // In groups, outgoing messages read "You: Photo" and incoming ones "~Name: Photo";
                // if the sender name is generic or technical, cleanSenderName returns null and the
                // text stands alone.
                lastMessageDirection == "outgoing" -> "${labels.you}: $normalized"
                else -> {
                    val senderName = lastMessageSenderName?.let { cleanSenderName(it) }
                    if (senderName != null) "~$senderName: $normalized" else normalized
                }
            }
        } else {
            // One-to-one chats only prefix outgoing messages, because the other side is already
            // the chat title.
            if (lastMessageDirection == "outgoing") "${labels.you}: $normalized" else normalized
        }
    }

    // Works on the resolved displayTitle, so it follows the same fallbacks as the row title.
    fun avatarInitials(): String {
        val value = displayTitle().trim()
        if (value.isBlank()) {
            return "?"
        }
        // Takes the first letter or digit of up to two words, skipping words that start with '+';
        // for example "+60 12-345 6789" gives "16" and "John Smith" gives "JS".
        val initials = value.split(Regex("\\s+"))
            .filter { it.isNotBlank() && !it.startsWith("+") }
            .take(2)
            .mapNotNull { word -> word.firstOrNull { it.isLetterOrDigit() } }
            .joinToString("")
            .uppercase(Locale.US)
        if (initials.isNotBlank()) {
            return initials.take(2)
        }
        // Reached when every word started with '+' or had no letter or digit; "+60" alone yields
        // "6".
        val firstDigit = value.firstOrNull { it.isDigit() }
        if (firstDigit != null) {
            return firstDigit.toString()
        }
        return value.take(1).uppercase(Locale.US)
    }

    // Unlike displayTitle, this looks only at chatType and never inspects the JID text; plain
    // chats get null.
    fun friendlyLabel(): String? {
        return when (chatType.lowercase()) {
            "newsletter" -> "Channel"
            "group" -> "Group chat"
            "broadcast" -> "Broadcast list"
            else -> null
        }
    }

    fun formattedTimestamp(uiLanguage: String = "en"): String? {
        // Null or blank timestamps give null, so the caller can hide the time.
        val raw = lastMessageAt ?: return null
        if (raw.isBlank()) {
            return null
        }
        return try {
            // A string that no parser accepts is returned unchanged, as is any exception thrown
            // while formatting.
            val instant = parseIsoDate(raw) ?: return raw
            formatRelativeDate(instant, uiLanguage)
        } catch (_: Exception) {
            raw
        }
    }

    companion object {
        fun fromJson(json: JSONObject): ChatSummary {
            // chat_id is the only required key; getString throws a JSONException when it is
            // missing, while every other key falls back to a default.
            return ChatSummary(
                chatId = json.getString("chat_id"),
                sessionId = json.optString("session_id", ""),
                sessionDisplayName = optionalString(json, "session_display_name"),
                sessionPhoneJid = optionalString(json, "session_phone_jid"),
                sessionAccountIndex = if (json.has("session_account_index") && !json.isNull("session_account_index")) {
                    // The account index stays null unless the key exists with a non-null value, so
                    // an absent index is not confused with 0.
                    json.optInt("session_account_index")
                } else {
                    null
                },
                title = optionalString(json, "title"),
                displayName = optionalString(json, "display_name"),
                chatType = json.optString("chat_type", "chat"),
                unreadCount = json.optInt("unread_count", 0),
                lastMessageAt = optionalString(json, "last_message_at"),
                lastMessagePreview = optionalString(json, "last_message_preview"),
                lastMessageDirection = optionalString(json, "last_message_direction"),
                lastMessageSenderName = optionalString(json, "last_message_sender_name"),
                lastMessageSenderWaId = optionalString(json, "last_message_sender_wa_id"),
                avatarUrl = optionalString(json, "avatar_url"),
                displayNameSource = optionalString(json, "display_name_source"),
                phoneE164 = optionalString(json, "phone_e164"),
                phoneJid = optionalString(json, "phone_jid"),
                lidJid = optionalString(json, "lid_jid"),
                peerLanguage = optionalString(json, "peer_language"),
                contactGender = optionalString(json, "contact_gender"),
                canSend = if (json.has("can_send") && !json.isNull("can_send")) json.optBoolean("can_send", true) else true,
                sendTargetSource = optionalString(json, "send_target_source"),
                readingLanguage = json.optString("reading_language", "zh").ifBlank { "zh" },
                outgoingLanguage = json.optString("outgoing_language", "en").ifBlank { "en" },
                languageSource = json.optString("language_source", "user").ifBlank { "user" },
                notificationsMuted = json.optBoolean("notifications_muted", false),
                shareReadTypingStatus = json.optBoolean("share_read_typing_status", true),
                isPinned = json.optBoolean("is_pinned", false),
                disappearingMessagesEnabled = json.optBoolean("disappearing_messages_enabled", false),
                isBlocked = json.optBoolean("is_blocked", false),
                isHidden = json.optBoolean("is_hidden", false),
                externalChatId = optionalString(json, "external_chat_id"),
                channelType = optionalString(json, "channel_type") ?: "whatsapp",
                autoTranslateText = json.optBoolean("auto_translate_text", true),
                autoTranslateAudio = if (json.has("auto_translate_audio") && !json.isNull("auto_translate_audio")) {
                    // As with can_send, a null value keeps audio auto-translation on.
                    json.optBoolean("auto_translate_audio", true)
                } else {
                    true
                },
                canCategorize = json.optBoolean("can_categorize", false),
                rememberEnabled = json.optBoolean("remember_enabled", false),
                isSelfChat = json.optBoolean("is_self_chat", false),
                isAssistant = json.optBoolean("is_assistant", false),
                isWaBot = json.optBoolean("is_wa_bot", false),
                originSessionId = optionalString(json, "origin_session_id"),
                originLabel = optionalString(json, "origin_label"),
                readOnly = json.optBoolean("read_only", false),
                lastMessageType = optionalString(json, "last_message_type"),
            )
        }
    }
}

/**
 * A value counts as technical when its letters and digits are all digits and number 8 or more,
 * when it contains '@', or when it is 24 or more hex digits and hyphens; "12345678" is technical
 * and "1234567" is not.
 */
private fun isTechnicalIdentifier(value: String): Boolean {
    val compact = value.filter { it.isLetterOrDigit() }
    return when {
        // Text with no letters or digits, such as emoji only, is not treated as technical.
        compact.isBlank() -> false
        compact.all(Char::isDigit) && compact.length >= 8 -> true
        value.contains("@") -> true
        value.matches(Regex("^[0-9a-fA-F-]{24,}$")) -> true
        else -> false
    }
}

internal fun cleanHumanTitle(title: String): String? {
    // Whitespace runs collapse to single spaces before the checks, so "  Ann   Lee " is returned
    // as "Ann Lee".
    val cleaned = stripJidSuffix(title)
        .replace(Regex("\\s+"), " ")
        .trim()
    return when {
        cleaned.isBlank() -> null
        // Rejects the placeholder labels, so a title that is one of them is never treated as a
        // real name.
        cleaned.lowercase(Locale.US) in genericDisplayTitles -> null
        isTechnicalIdentifier(cleaned) -> null
        else -> cleaned
    }
}

private fun chatPreviewLabels(uiLanguage: String): ChatPreviewLabels {
    // Unrecognized language codes get the English set; each set also carries the locale that
    // formatRelativeDate uses for time and date formats.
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
 * Applies the same rejection rules as cleanHumanTitle but does not collapse inner whitespace; a
 * null name returns null.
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

private fun formatLikelyPhoneNumber(value: String): String? {
    // Removing every non-digit leaves only the digits, so separators such as spaces and dashes in
    // the input do not matter.
    val digits = value
        .removePrefix("+")
        .filter(Char::isDigit)
    // Outside 9–15 digits the value is not treated as a phone number.
    if (digits.length !in 9..15) return null
    return when {
        digits.startsWith("60") && digits.length >= 10 -> {
            val national = digits.drop(2)
            when (national.length) {
                // For example, "60123456789" has the 9-digit national part "123456789" and becomes
                // "+60 12-345 6789"; a 10-digit national part such as "1123456789" becomes "+60
                // 11-2345 6789".
                9 -> "+60 ${national.take(2)}-${national.substring(2, 5)} ${national.drop(5)}"
                10 -> "+60 ${national.take(2)}-${national.substring(2, 6)} ${national.drop(6)}"
                else -> "+60 " + national.chunked(3).joinToString(" ")
            }
        }
        // Eleven digits starting with 1 are grouped 3-3-4, so "14155550123" becomes "+1 415 555
        // 0123"; any other number is split into groups of three after '+'.
        digits.startsWith("1") && digits.length == 11 -> {
            "+1 ${digits.substring(1, 4)} ${digits.substring(4, 7)} ${digits.drop(7)}"
        }
        else -> "+" + digits.chunked(3).joinToString(" ")
    }
}


/**
 * The parsers are shared across calls and all read times as UTC, including the last pattern, which
 * has no zone field; the order matters because parseIsoDate stops at the first pattern that
 * accepts the string.
 */
private val isoParsers = listOf(
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US),
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
).onEach {
    it.timeZone = TimeZone.getTimeZone("UTC")
}

internal fun parseIsoDate(raw: String): Date? {
    for (parser in isoParsers) {
        try {
            // SimpleDateFormat is not thread-safe, so each shared parser is locked while it
            // parses.
            return synchronized(parser) { parser.parse(raw) }
        } catch (_: Exception) {
            continue
        }
    }
    return null
}

/**
 * Buckets by whole 24-hour periods since the message, not by calendar days; for example, a message
 * 30 hours old gives diffDays 1 and shows the "yesterday" label.
 */
internal fun formatRelativeDate(date: Date, uiLanguage: String): String {
    val labels = chatPreviewLabels(uiLanguage)
    val now = Date()
    val diffMs = now.time - date.time
    val diffDays = diffMs / (1000 * 60 * 60 * 24)

    val timeFormat = SimpleDateFormat("h:mm a", labels.locale)
    val dateFormat = SimpleDateFormat("MMM d", labels.locale)
    val dayNameFormat = SimpleDateFormat("EEE", labels.locale)

    return when {
        // Future timestamps (negative difference) show the clock time, just like messages under a
        // day old.
        diffDays < 0 -> timeFormat.format(date)
        diffDays < 1 -> timeFormat.format(date)
        diffDays < 2 -> labels.yesterday
        // Messages 2 to 6 whole days old show an abbreviated weekday, and older ones show the
        // month and day.
        diffDays < 7 -> dayNameFormat.format(date)
        else -> dateFormat.format(date)
    }
}

/**
 * Lowercase forms of the fallback labels displayTitle produces, plus "unknown"; any name matching
 * one of them is treated as having no real name.
 */
private val genericDisplayTitles = setOf(
    "group chat",
    "whatsapp contact",
    "channel",
    "broadcast list",
    "unknown"
)

/**
 * Case- and space-insensitive; null or blank input gives false.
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

/**
 * A blank or null name gives just the label; otherwise, in English, the result reads like "Contact
 * card: Name".
 */
fun contactCardListPreviewLine(name: String?, uiLanguage: String): String {
    val label = contactCardLabel(uiLanguage)
    val trimmed = name?.trim().orEmpty()
    return if (trimmed.isEmpty()) label else "$label: $trimmed"
}

/**
 * Row model whose fields are all non-null strings, unlike ChatSummary.
 */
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
 * Reactions default to an empty list, so a message without reactions needs no special handling.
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

/**
 * kind is nullable but defaults to "unknown" when omitted.
 */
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
