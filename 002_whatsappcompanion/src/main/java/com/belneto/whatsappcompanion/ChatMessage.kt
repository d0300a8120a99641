/*
 * Models one chat message decoded from a server JSON object and derives the text a message bubble
 * shows. fromJson maps each field with defaults and hands nested media, translation, reactions,
 * reply and assistant_qa objects to their own parsers. The display methods then choose body,
 * secondary, status and time text from those fields. Timestamps go through one shared, locked list
 * of UTC date patterns that both sorting and display use. The translation, body, secondary and
 * status helpers all return null for view-once messages.
 */
package com.belneto.whatsappcompanion

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * Tried in order: millisecond then second precision, each first with a literal Z suffix and then
 * with a numeric offset such as +0000; the UTC zone makes the literal-Z forms read as UTC.
 */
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
    // A missing key, a JSON null, or a value that is not an object all end in null here.
    val qa = json.let { if (it.has("assistant_qa") && !it.isNull("assistant_qa")) it.optJSONObject("assistant_qa") else null } ?: return null
    val protocol = qa.optInt("protocol", -1)
    // optInt falls back to -1, so a missing protocol is rejected as well.
    if (protocol != 2) return null
    val mode = qa.optString("mode")
    if (mode != "document") return null
    val documentId = qa.optString("document_id").takeIf { it.isNotBlank() } ?: return null
    val state = qa.optString("state")
    if (state != "pending" && state != "done") return null
    // A blank or null answer id becomes null instead of rejecting the whole entry.
    val answerMessageId = if (qa.has("answer_message_id") && !qa.isNull("answer_message_id")) {
        qa.optString("answer_message_id").takeIf { it.isNotBlank() }
    } else {
        null
    }
    return AssistantQa(protocol, mode, documentId, state, answerMessageId)
}

/**
 * SimpleDateFormat keeps mutable state, so the shared parsers run under one lock; parse throws on
 * a mismatch, which is caught so the next pattern gets a try, and a total miss yields null.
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

/**
 * Only the codes ms, ta and zh get their own locale; any other resolved code formats with US
 * conventions.
 */
private fun messageTimestampLocale(uiLanguage: String): Locale = when (resolveUiLanguageCode(uiLanguage)) {
    "ms" -> Locale("ms", "MY")
    "ta" -> Locale("ta", "IN")
    "zh" -> Locale.SIMPLIFIED_CHINESE
    else -> Locale.US
}

/**
 * Trims, collapses whitespace runs and lowercases, so "Hi  There " and "hi there" compare equal.
 */
private fun normalizeForComparison(value: String): String = value.trim().replace(Regex("\\s+"), " ").lowercase(Locale.US)

data class ChatMessage(
    val messageId: String,
    val chatId: String,
    val direction: String,
    val messageType: String,
    val senderName: String?,
    val senderWaId: String?,
    val messageTimestamp: String,
    val originalText: String?,
    val sourceLanguage: String?,
    val ephemeralExpiresAt: String? = null,
    val readAt: String? = null,
    val sendStatus: String? = null,
    val isViewOnce: Boolean = false,
    val viewOnceViewed: Boolean = false,
    val isPinned: Boolean = false,
    val isHidden: Boolean = false,
    val media: MessageMedia?,
    val translation: MessageTranslation?,
    val translations: List<MessageTranslationVariant> = emptyList(),
    val reactions: List<MessageReaction> = emptyList(),
    val replyTo: MessageReplyTo? = null,
    val outgoingSourceText: String? = null,
    val outgoingSourceTextLocal: String? = null,
    val outgoingSourceEdited: Boolean = false,
    val payloadJson: Map<String, String>? = null,
    val originSessionId: String? = null,
    val originNumber: String? = null,
    val readOnly: Boolean = false,
    val forwardAllowed: Boolean? = null,
    val forwardBlockReason: String? = null,
    val sourceKind: String? = null,
    val assistantQa: AssistantQa? = null,
) {
    // Only the exact string outgoing counts; fromJson defaults a missing direction to incoming.
    val isOutbound: Boolean
        get() = direction == "outgoing"

    fun translatedText(): String? {
        if (this.isViewOnce) {
            return null
        }
        val translation = this.translation ?: return null
        val text = translation.translatedText ?: return null
        // Only translated or same_language results with non-blank text count; pending, failed or
        // other statuses give null.
        return if ((translation.translationStatus == "translated" || translation.translationStatus == "same_language") && text.isNotBlank()) {
            text
        } else {
            null
        }
    }

    fun originalOrTranscriptText(): String? {
        // A non-blank transcript wins over the plain text, so a voice note with both returns the
        // transcript.
        media?.transcriptionText?.takeIf { it.isNotBlank() }?.let { return it }
        return originalText?.takeIf { it.isNotBlank() }
    }

    private fun captionText(): String? {
        return media?.caption?.takeIf { it.isNotBlank() }
    }

    /** Primary text shown in the bubble (translation → caption → transcript/plain), not audio annotations. */
    fun bodyText(): String? {
        if (this.isViewOnce) {
            return null
        }
        translatedText()?.let { return it }
        captionText()?.let { return it }
        // Audio stops here, so its transcript never becomes the bubble body when there is no
        // translation or caption.
        if (media?.type == "audio") {
            return null
        }
        originalOrTranscriptText()?.let { return it }
        // Only a message with no media at all gets the placeholder; a text message with blank
        // original_text returns it, while a captionless image returns null.
        return when (media?.type) {
            "image", "video", "document" -> null
            "audio", "sticker" -> null
            null -> "Unsupported or empty message"
            else -> null
        }
    }

    /** Original/transcript line shown only when translation is active and differs from body. */
    fun secondaryText(): String? {
        if (this.isViewOnce) {
            return null
        }
        if (translation?.translationStatus == "same_language") {
            return null
        }
        // bodyText shows this same translation first, so the original is added beneath it only
        // when the two differ after normalizing; body "Hello" with original "hello " yields null.
        val body = translatedText() ?: return null
        val original = originalOrTranscriptText() ?: return null
        return if (normalizeForComparison(original) == normalizeForComparison(body)) null else "Original: $original"
    }

    /** Pending, failed or quota exceeded only — translated/untranslated never shown. */
    fun statusLabel(): String? {
        if (this.isViewOnce) {
            return null
        }
        // Contact and location messages never show a translation status, whatever their
        // translation object holds.
        if (isContactMessageType(messageType)) {
            return null
        }
        if (messageType.trim().lowercase() == "location") {
            return null
        }
        // poison_output is shown the same as failed; translated, same_language, missing or unknown
        // statuses show nothing.
        return when (translation?.translationStatus) {
            "quota_exceeded" -> "quota exceeded"
            "failed", "poison_output" -> "failed"
            "in_progress", "pending" -> "pending"
            else -> null
        }
    }

    /** Relative timestamp: time only today, weekday+time this week, month/day+time otherwise. */
    fun formattedTimestamp(uiLanguage: String = "en"): String {
        // An unparseable timestamp, including the empty default from fromJson, is returned
        // unchanged.
        val parsed = parseMessageDate(messageTimestamp) ?: return messageTimestamp
        val now = Date()
        // Age is elapsed time, not calendar days: 23 hours old shows only the time, 30 hours old
        // shows weekday and time, eight days old shows month and day, and a future timestamp gives
        // a negative age and takes the first branch.
        val ageMs = now.time - parsed.time
        val dayMs = 86_400_000L
        val locale = messageTimestampLocale(uiLanguage)
        return when {
            ageMs < dayMs -> SimpleDateFormat("h:mm a", locale).format(parsed)
            ageMs < dayMs * 7 -> SimpleDateFormat("EEE h:mm a", locale).format(parsed)
            else -> SimpleDateFormat("MMM d, h:mm a", locale).format(parsed)
        }
    }

    companion object {
        /**
         * Only message_id is required, and getString throws JSONException when it is missing;
         * every other field falls back to a default or null.
         */
        fun fromJson(json: JSONObject): ChatMessage {
            val translationJson = json.optJSONObject("translation")
            val mediaJson = json.optJSONObject("media")
            // outgoingSourceTextLocal and outgoingSourceEdited are always reset here rather than
            // read from JSON, and each payload_json value is turned into a string through
            // optString.
            return ChatMessage(
                messageId = json.getString("message_id"),
                chatId = json.optString("chat_id", ""),
                direction = json.optString("direction", "incoming"),
                messageType = json.optString("message_type", "text"),
                senderName = json.optionalString("sender_name"),
                senderWaId = json.optionalString("sender_wa_id"),
                messageTimestamp = json.optString("message_timestamp", ""),
                originalText = json.optionalString("original_text"),
                sourceLanguage = json.optionalString("source_language"),
                ephemeralExpiresAt = json.optionalString("ephemeral_expires_at"),
                readAt = json.optionalString("read_at"),
                sendStatus = json.optionalString("send_status"),
                isViewOnce = json.optBoolean("is_view_once", false),
                viewOnceViewed = json.optBoolean("view_once_viewed", false),
                isPinned = json.optBoolean("is_pinned", false),
                isHidden = json.optBoolean("is_hidden", false),
                media = mediaJson?.let { MessageMedia.fromJson(it) },
                translation = translationJson?.let { MessageTranslation.fromJson(it) },
                translations = MessageTranslationVariant.listFromJson(json.optJSONArray("translations")),
                reactions = MessageReaction.listFromJson(json.optJSONArray("reactions")),
                replyTo = json.optJSONObject("reply_to")?.let { rt -> MessageReplyTo.fromJson(rt) },
                outgoingSourceText = json.optionalString("outgoing_source_text"),
                outgoingSourceTextLocal = null,
                outgoingSourceEdited = false,
                payloadJson = json.optJSONObject("payload_json")?.let { po ->
                    po.keySet().associateWith { k -> po.optString(k, "") }
                },
                originSessionId = json.optionalString("origin_session_id"),
                originNumber = json.optionalString("origin_number"),
                readOnly = json.optBoolean("read_only", false),
                forwardAllowed = if (json.has("forward_allowed") && !json.isNull("forward_allowed")) {
                    // Kept tri-state: absent or JSON null gives null, so an unknown permission
                    // stays distinct from false.
                    json.optBoolean("forward_allowed")
                } else {
                    null
                },
                forwardBlockReason = json.optionalString("forward_block_reason"),
                sourceKind = json.optionalString("source_kind"),
                assistantQa = parseAssistantQa(json),
            )
        }
    }
}
