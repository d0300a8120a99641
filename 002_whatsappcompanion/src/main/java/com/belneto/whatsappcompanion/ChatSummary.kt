package com.belneto.whatsappcompanion

import java.util.Locale
import org.json.JSONObject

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
        val raw = displayName?.takeIf { it.isNotBlank() }
            ?: title?.takeIf { it.isNotBlank() }
            ?: chatId
        val clean = stripJidSuffix(raw)
        val normalizedChatType = chatType.lowercase(Locale.US)
        // A newsletter is labelled "Channel" before any human title is tried, so a named channel
        // still shows the generic label. The suffix checks here and below look at raw, not clean.
        if (normalizedChatType == "newsletter" || raw.contains("@newsletter", ignoreCase = true)) {
            return "Channel"
        }
        // The first non-null cleaned name, display name before title, wins over the group and
        // broadcast fallbacks below.
        for (candidate in listOf(displayName, title)) {
            val human = candidate?.let { cleanHumanTitle(it) }
            if (human != null) return human
        }
        if (
            normalizedChatType == "group" ||
            raw.contains("@g.us", ignoreCase = true)
        ) {
            return clean.takeIf { !isTechnicalIdentifier(it) } ?: "Group chat"
        }
        if (
            normalizedChatType == "broadcast" ||
            raw.contains("@broadcast", ignoreCase = true)
        ) {
            return clean.takeIf { !isTechnicalIdentifier(it) } ?: "Broadcast list"
        }
        if (isTechnicalIdentifier(clean)) {
            val unresolvedWhatsAppId = raw.contains("@lid", ignoreCase = true) ||
                sendTargetSource == "unresolved:lid"
            val phoneLikeWhatsAppId = raw.contains("@s.whatsapp.net", ignoreCase = true)
            // An unresolved LID with no E.164 number never has its digits shown as a phone number.
            // Only a phone-style JID below is formatted from its own digits.
            if (unresolvedWhatsAppId && phoneE164 == null) return "WhatsApp contact"
            // A stored E.164 number is preferred over digits taken from the JID.
            phoneE164?.let { formatLikelyPhoneNumber(it)?.let { phone -> return phone } }
            if (phoneLikeWhatsAppId) {
                formatLikelyPhoneNumber(clean)?.let { return it }
            }
            return "WhatsApp contact"
        }
        return clean
    }

    fun previewText(uiLanguage: String = "en"): String {
        val l = chatPreviewLabels(uiLanguage)
        val preview = lastMessagePreview?.trim()?.takeIf { it.isNotBlank() }
        val normalized = when {
            isContactMessageType(lastMessageType) -> {
                // Bracketed placeholders such as "[contact]" are dropped, so the contact-card line
                // builds its own text instead of echoing the tag.
                val fallback = preview?.takeUnless { value -> value.startsWith("[") && value.endsWith("]") }
                contactCardListPreviewLine(fallback, uiLanguage)
            }
            preview != null -> when (preview) {
            "[image]" -> l.photo
            "[video]" -> l.video
            "[audio]" -> l.voice
            "[document]" -> l.document
            "[sticker]" -> l.sticker
            "[view_once]" -> l.viewOnce
            "[non-text message]" -> l.nonText
            else -> l.localizeBackendPreview(preview)
            }
            // Any last-message metadata without preview text means a message exists but is
            // unrenderable. It shows the generic label rather than "no messages".
            lastMessageAt != null || lastMessageDirection != null || lastMessageSenderName != null || lastMessageSenderWaId != null -> l.message
            else -> l.noMessages
        }
        // The empty-state label never gets a "You:" or sender prefix.
        if (normalized == l.noMessages) return normalized
        // Group detection also accepts a display name holding a group JID, for chats whose type
        // was not set to "group".
        val isGroup = chatType.lowercase(Locale.US) == "group" || displayName?.contains("@g.us", ignoreCase = true) == true
        return if (isGroup) {
            when {
                lastMessageDirection == "outgoing" -> "${l.you}: $normalized"
                else -> {
                    val senderName = lastMessageSenderName?.let { cleanSenderName(it) }
                    // An incoming group message whose sender name cleans to null is shown without
                    // any prefix.
                    if (senderName != null) "~$senderName: $normalized" else "$normalized"
                }
            }
        } else {
            if (lastMessageDirection == "outgoing") "${l.you}: $normalized" else normalized
        }
    }

    fun avatarInitials(): String {
        val value = displayTitle().trim()
        if (value.isBlank()) {
            return "?"
        }
        // Words starting with "+" are skipped so phone numbers don't yield a "+" initial. For
        // example, "+44 20 7946" gives "27". take(2) runs before the letter check, so a
        // symbol-only word uses up a slot.
        val initials = value.split(Regex("\\s+"))
            .filter { it.isNotBlank() && !it.startsWith("+") }
            .take(2)
            .mapNotNull { word -> word.firstOrNull { it.isLetterOrDigit() } }
            .joinToString("")
            .uppercase(Locale.US)
        if (initials.isNotBlank()) {
            return initials.take(2)
        }
        // This is reached when every word was dropped. For example, "+4420" gives "4".
        val firstDigit = value.firstOrNull { it.isDigit() }
        if (firstDigit != null) {
            return firstDigit.toString()
        }
        // This is the last resort for titles with no letters or digits. It returns the first
        // character as is.
        return value.take(1).uppercase(Locale.US)
    }

    fun friendlyLabel(): String? {
        return when (chatType.lowercase()) {
            "newsletter" -> "Channel"
            "group" -> "Group chat"
            "broadcast" -> "Broadcast list"
            else -> null
        }
    }

    fun formattedTimestamp(uiLanguage: String = "en"): String? {
        val raw = lastMessageAt ?: return null
        if (raw.isBlank()) {
            return null
        }
        // A timestamp that doesn't parse, or whose formatting throws, is shown as the raw string
        // rather than hidden.
        return try {
            val instant = parseIsoDate(raw) ?: return raw
            formatRelativeDate(instant, uiLanguage)
        } catch (_: Exception) {
            raw
        }
    }

    companion object {
        /**
         * chat_id is required, and getString throws JSONException when it is absent. Every other
         * field falls back to a default.
         */
        fun fromJson(json: JSONObject): ChatSummary {
            return ChatSummary(
                chatId = json.getString("chat_id"),
                sessionId = json.optString("session_id", ""),
                sessionDisplayName = optionalString(json, "session_display_name"),
                sessionPhoneJid = optionalString(json, "session_phone_jid"),
                sessionAccountIndex = if (json.has("session_account_index") && !json.isNull("session_account_index")) {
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
