/*
 * Parses a Telegram Desktop JSON export into a TelegramExportChat, then turns it into a
 * TelegramStagingChat for upload. parseTelegramExport checks the root fields and walks the
 * "messages" array. For each "message" entry it calls parseExportMessage, which picks a media kind
 * and default MIME type and joins the text through extractExportText. toStaging later maps each
 * parsed message to a staging message, deciding fromMe and building its raw_json through
 * buildRawJson. Sender ids in raw_json come from telegramExternalIdFromFromId.
 */
package com.belneto.whatsappcompanion

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only these export "type" values are accepted; any other value is rejected before the id or
 * messages are read.
 */
private val KNOWN_EXPORT_TYPES = setOf(
    "personal_chat",
    "bot_chat",
    "saved_messages",
    "private_group",
    "private_supergroup",
    "public_supergroup",
    "private_channel",
    "public_channel",
)

/**
 * Matches the whole trimmed from_id, so "user123" yields the groups "user" and "123", while
 * "user12x" or "bot5" do not match.
 */
private val FROM_ID_PATTERN = Regex("""^(user|chat|channel)(\d+)$""")

fun parseTelegramExport(json: String): TelegramExportChat {
    val root = try {
        JSONObject(json)
    } catch (exc: Exception) {
        throw TelegramExportParseException("not a JSON document: ${exc.message}")
    }
    // optString returns "" for a missing key, so an absent type and a blank type both end in the
    // same exception.
    val exportType = root.optString("type").takeIf { it.isNotBlank() }
        ?: throw TelegramExportParseException(
            "missing chat \"type\" -- is this a Telegram Desktop result.json?",
        )
    if (exportType !in KNOWN_EXPORT_TYPES) {
        throw TelegramExportParseException("unsupported export chat type: $exportType")
    }
    if (!root.has("id")) {
        throw TelegramExportParseException("missing chat \"id\"")
    }
    val exportId = root.getLong("id")
    val title = root.optionalString("name")

    val rawMessages = root.optJSONArray("messages")
        ?: throw TelegramExportParseException("missing \"messages\" array")

    // The entry count is only an upper bound, since service entries, unknown entries and rejected
    // messages are not added.
    val messages = ArrayList<TelegramExportMessage>(rawMessages.length())
    var skippedService = 0
    var skippedUnsupported = 0
    for (i in 0 until rawMessages.length()) {
        // Array entries that are not objects are skipped without being counted in either counter.
        val item = rawMessages.optJSONObject(i) ?: continue
        when (item.optString("type")) {
            "service" -> skippedService++
            "message" -> {
                val parsed = parseExportMessage(item)
                // A "message" entry that parseExportMessage rejects, for example one with no id or
                // no usable date, counts as skippedUnsupported.
                if (parsed != null) messages.add(parsed) else skippedUnsupported++
            }
            // "unsupported" entries and anything unknown -- dropped, not counted.
        }
    }
    return TelegramExportChat(exportType, exportId, title, messages, skippedService, skippedUnsupported)
}

private fun parseExportMessage(item: JSONObject): TelegramExportMessage? {
    if (!item.has("id")) return null
    val id = item.getLong("id")
    // date_unixtime is read as a string and must parse as a Long; a missing or non-numeric value
    // rejects the whole message.
    val unixtimeSeconds = item.optionalString("date_unixtime")?.toLongOrNull() ?: return null
    val fromId = item.optionalString("from_id")

    // Photos are recorded under a separate "photo" relative path rather than
    // through media_type. OGG voice messages are preserved as audio.
    val photoPath = item.optionalString("photo")
    // A "photo" path takes precedence over media_type. For sticker, video and audio the kind is
    // set even when "file" is absent, so the path can be null while the kind is not NONE.
    val (mediaKind, exportedMediaPath, exportedMediaMime) = when {
        photoPath != null -> Triple(TelegramExportMediaKind.IMAGE, photoPath, "image/jpeg")
        else -> when (item.optionalString("media_type")) {
            "sticker" ->
                Triple(TelegramExportMediaKind.STICKER, item.optionalString("file"), "image/webp")
            "video_file", "video_message", "animation" ->
                Triple(TelegramExportMediaKind.VIDEO, item.optionalString("file"), "video/mp4")
            "voice_message" ->
                Triple(TelegramExportMediaKind.AUDIO, item.optionalString("file"), "audio/ogg")
            "audio_file" ->
                Triple(TelegramExportMediaKind.AUDIO, item.optionalString("file"), "audio/mpeg")
            // Any other attached file is treated as a generic document.
            else ->
                item.optionalString("file")?.let {
                    // Without a "file" value the message has no media, and it then survives only
                    // if it has text.
                    Triple(TelegramExportMediaKind.DOCUMENT, it, "application/octet-stream")
                }
                    ?: Triple(TelegramExportMediaKind.NONE, null, null)
        }
    }

    val text = extractExportText(item.opt("text"))
    // A message with blank or missing text and no media is dropped, so NONE always comes with
    // non-null text.
    if (text == null && mediaKind == TelegramExportMediaKind.NONE) return null

    return TelegramExportMessage(
        id = id,
        unixtimeSeconds = unixtimeSeconds,
        fromId = fromId,
        fromName = item.optionalString("from"),
        text = text,
        mediaKind = mediaKind,
        mediaExportPath = exportedMediaPath,
        mimeType = item.optionalString("mime_type")
            ?: exportedMediaMime.takeIf { mediaKind != TelegramExportMediaKind.NONE },
        fileName = item.optionalString("file_name"),
        durationSeconds = item.optionalInt("duration_seconds"),
    )
}

/**
 * Telegram "text" fields are either a plain string, or an array mixing plain
 * strings with formatted-entity objects (bold, links, ...) -- both mapped to
 * their concatenated plain text.
 */
private fun extractExportText(value: Any?): String? = when (value) {
    is String -> value.takeIf { it.isNotBlank() }
    is JSONArray -> buildString {
        // Example: ["Hi ", {"type":"bold","text":"there"}] gives "Hi there". Parts that are
        // neither strings nor objects add nothing, and a whitespace-only result becomes null.
        for (i in 0 until value.length()) {
            when (val part = value.opt(i)) {
                is String -> append(part)
                is JSONObject -> append(part.optString("text"))
            }
        }
    }.takeIf { it.isNotBlank() }
    else -> null
}

/**
 * Maps an export from_id ("user<n>" / "chat<n>" / "channel<n>") to the external id
 * "telegram:user:<n>" / "telegram:chat:<n>" / "telegram:channel:<n>". Null if the
 * from_id shape isn't one of those three.
 */
fun telegramExternalIdFromFromId(fromId: String): String? {
    // Surrounding whitespace is ignored, so " channel7 " gives "telegram:channel:7".
    val match = FROM_ID_PATTERN.matchEntire(fromId.trim()) ?: return null
    val (kind, number) = match.destructured
    return "telegram:$kind:$number"
}

/**
 * selfFromId is the from_id that belongs to the signed-in account ("user<id>"),
 * used to know which messages should be marked from_me. In saved_messages chats
 * every message is marked from_me regardless.
 */
fun TelegramExportChat.toStaging(selfFromId: String?): TelegramStagingChat {
    // A blank or whitespace-only selfFromId counts as absent, so outside saved_messages no message
    // is marked fromMe.
    val normalizedSelfFromId = selfFromId?.trim()?.takeIf { it.isNotBlank() }
    val staged = messages.map { message ->
        val fromMe = exportType == "saved_messages" ||
            (normalizedSelfFromId != null && message.fromId == normalizedSelfFromId)
        TelegramStagingMessage(
            externalMessageId = "$externalChatId:${message.id}",
            fromMe = fromMe,
            messageTimestampIso = Instant.ofEpochSecond(message.unixtimeSeconds).toString(),
            rawJson = buildRawJson(this, message, fromMe),
        )
    }
    return TelegramStagingChat(
        externalChatId = externalChatId,
        chatType = chatType,
        isBroadcast = isBroadcast,
        title = title,
        lastMessageAtIso = staged.maxByOrNull { it.messageTimestampIso }?.messageTimestampIso,
        messages = staged,
    )
}

/**
 * Builds the raw_json record for one staged message: key, messageTimestamp,
 * message content and, when known, the sender's display name.
 */
private fun buildRawJson(
    chat: TelegramExportChat,
    message: TelegramExportMessage,
    fromMe: Boolean,
): String {
    val key = JSONObject()
        .put("id", message.id.toString())
        .put("remoteJid", chat.externalChatId)
        .put("fromMe", fromMe)
    // A group chat needs a per-message participant; reuse the sender's
    // from_id if available, falling back to the chat itself.
    if (chat.chatType == "group") {
        // The sender's from_id is mapped to an external id; a missing or unmatched from_id, such
        // as "bot5", falls back to the chat's own id.
        key.put("participant", message.fromId?.let { telegramExternalIdFromFromId(it) } ?: chat.externalChatId)
    }

    // This when is used as an expression with no else, so a new media kind needs its own branch
    // here.
    val content = when (message.mediaKind) {
        TelegramExportMediaKind.NONE -> JSONObject().put("conversation", message.text)
        // In org.json, put with a null value removes the key, so a caption or mimetype that is
        // null is left out instead of being written as null.
        TelegramExportMediaKind.IMAGE -> JSONObject().put(
            "imageMessage", JSONObject().put("caption", message.text).put("mimetype", message.mimeType),
        )
        TelegramExportMediaKind.VIDEO -> JSONObject().put(
            "videoMessage",
            JSONObject()
                .put("caption", message.text)
                .put("mimetype", message.mimeType)
                .put("seconds", message.durationSeconds),
        )
        // Audio and sticker records carry no caption, so any text on those messages is not
        // included in raw_json.
        TelegramExportMediaKind.AUDIO -> JSONObject().put(
            "audioMessage",
            JSONObject().put("mimetype", message.mimeType).put("seconds", message.durationSeconds),
        )
        TelegramExportMediaKind.DOCUMENT -> JSONObject().put(
            "documentMessage",
            JSONObject()
                .put("caption", message.text)
                .put("title", message.fileName)
                .put("fileName", message.fileName)
                .put("mimetype", message.mimeType),
        )
        TelegramExportMediaKind.STICKER -> JSONObject().put(
            "stickerMessage", JSONObject().put("mimetype", message.mimeType),
        )
    }

    val raw = JSONObject()
        .put("key", key)
        .put("messageTimestamp", message.unixtimeSeconds)
        .put("message", content)
    message.fromName?.let { raw.put("pushName", it) }
    return raw.toString()
}
