package com.belneto.whatsappcompanion

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONObject

/**
 * One normalized message, serialized as a JSON object per line of a line-delimited JSON queue file.
 *
 * Wire keys: `id`, `external_id`, `ts`, `from`, `kind`, `text`, `reply_to_external_id`, `reactions`,
 * `media`, `source`, `source_raw`.
 *
 * The raw extraction ([rawKind], [rawSource]) is written as-is. `kind`/`source` are emitted from the *raw*
 * values so the file round-trips the extraction, while the typed [kind]/[source] give in-process code a
 * handle. Reactions are carried on the target message's `reactions`.
 */
data class FcaMessage(
    val id: String,
    val externalId: String,
    /** ISO8601 UTC with millisecond precision on the wire (see [formatFcaTimestamp]). */
    val timestampMillis: Long,
    val from: FcaAuthor,
    val kind: FcaMessageKind,
    /** Message text; left off the wire when null. */
    val text: String? = null,
    /** External id of the quoted/replied-to message. */
    val replyToExternalId: String? = null,
    val reactions: List<FcaReaction> = emptyList(),
    /** Media reference, or null when there is none. */
    val media: String? = null,
    val source: FcaSource,
    /** Source-reported fields preserved as received. */
    val sourceRaw: JSONObject? = null,
    /** The adapter's own raw extraction — written as-is. */
    val rawKind: String = kind.wireName,
    val rawSource: String = source.wireName,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put(KEY_ID, id)
        put(KEY_EXTERNAL_ID, externalId)
        put(KEY_TS, formatFcaTimestamp(timestampMillis))
        put(KEY_FROM, JSONObject().apply {
            put(KEY_FROM_ID, from.id)
            from.name?.let { put(KEY_FROM_NAME, it) }
            put(KEY_FROM_IS_SELF, from.isSelf)
        })
        // Writes the raw discriminant, not kind.wireName, so an UNKNOWN kind still serializes the
        // original value instead of an empty string.
        put(KEY_KIND, rawKind)
        text?.let { put(KEY_TEXT, it) }
        replyToExternalId?.let { put(KEY_REPLY_TO, it) }
        // An empty list is left off the wire, and fromJson reads a missing array back as an empty
        // list, so both forms decode alike.
        if (reactions.isNotEmpty()) {
            put(KEY_REACTIONS, JSONArray().apply {
                reactions.forEach { reaction ->
                    put(JSONObject().put(KEY_REACTION_BY, reaction.by).put(KEY_REACTION_EMOJI, reaction.emoji))
                }
            })
        }
        media?.let { put(KEY_MEDIA, it) }
        // Uses rawSource for the same round-trip reason as `kind`.
        put(KEY_SOURCE, rawSource)
        sourceRaw?.let { put(KEY_SOURCE_RAW, it) }
    }

    companion object {
        const val KEY_ID = "id"
        const val KEY_EXTERNAL_ID = "external_id"
        const val KEY_TS = "ts"
        const val KEY_FROM = "from"
        const val KEY_FROM_ID = "id"
        const val KEY_FROM_NAME = "name"
        const val KEY_FROM_IS_SELF = "is_self"
        const val KEY_KIND = "kind"
        const val KEY_TEXT = "text"
        const val KEY_REPLY_TO = "reply_to_external_id"
        const val KEY_REACTIONS = "reactions"
        const val KEY_REACTION_BY = "by"
        const val KEY_REACTION_EMOJI = "emoji"
        const val KEY_MEDIA = "media"
        const val KEY_SOURCE = "source"
        const val KEY_SOURCE_RAW = "source_raw"

        /**
         * Parse one queue line's JSON object. The `kind`/`source` discriminants are read as plain strings
         * and preserved verbatim into [rawKind]/[rawSource]; the typed enums resolve unknowns to their
         * `UNKNOWN` case. Throws [FcaMessageParseException] when a required field is absent.
         */
        fun fromJson(json: JSONObject): FcaMessage {
            val id = json.requiredString(KEY_ID)
            val stableExternalId = json.requiredString(KEY_EXTERNAL_ID)
            // Instant.parse keeps sub-millisecond digits, but toEpochMilli truncates them, so
            // re-encoding always emits exactly three fraction digits.
            val timestampMillis = parseFcaTimestamp(json.requiredString(KEY_TS))
            // Read after `id` so the error can name the message.
            val fromJson = json.optJSONObject(KEY_FROM)
                ?: throw FcaMessageParseException("message $id has no `from`")
            val rawKind = json.requiredString(KEY_KIND)
            val rawSource = json.requiredString(KEY_SOURCE)
            val reactions = buildList {
                val array = json.optJSONArray(KEY_REACTIONS)
                // A missing array gives zero iterations. An entry that is not an object, or lacks
                // `by` or `emoji`, is skipped rather than failing the whole line.
                for (index in 0 until (array?.length() ?: 0)) {
                    val reaction = array?.optJSONObject(index) ?: continue
                    val by = reaction.optStringOrNull(KEY_REACTION_BY) ?: continue
                    val emoji = reaction.optStringOrNull(KEY_REACTION_EMOJI) ?: continue
                    add(FcaReaction(by, emoji))
                }
            }
            return FcaMessage(
                id = id,
                externalId = stableExternalId,
                timestampMillis = timestampMillis,
                from = FcaAuthor(
                    id = fromJson.requiredString(KEY_FROM_ID),
                    name = fromJson.optStringOrNull(KEY_FROM_NAME),
                    isSelf = fromJson.optBoolean(KEY_FROM_IS_SELF, false),
                ),
                kind = FcaMessageKind.fromWire(rawKind),
                text = json.optStringOrNull(KEY_TEXT),
                replyToExternalId = json.optStringOrNull(KEY_REPLY_TO),
                reactions = reactions,
                media = json.optStringOrNull(KEY_MEDIA),
                source = FcaSource.fromWire(rawSource),
                sourceRaw = json.optJSONObject(KEY_SOURCE_RAW),
                rawKind = rawKind,
                rawSource = rawSource,
            )
        }
    }
}

/**
 * The 'Z' is a literal, so the zone must be pinned to UTC. Formatting an Instant without a zone
 * cannot resolve the date fields and throws. Example: 1500 millis ends in ":01.500Z".
 */
private val FCA_TIMESTAMP: DateTimeFormatter =
    DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** ISO8601 UTC instant with ms precision, as the contract carries `ts`. */
internal fun formatFcaTimestamp(timestampMillis: Long): String =
    FCA_TIMESTAMP.format(Instant.ofEpochMilli(timestampMillis))

/** Parse the wire `ts` back to epoch millis; fails closed on a non-ISO8601 value. */
internal fun parseFcaTimestamp(value: String): Long = try {
    Instant.parse(value).toEpochMilli()
} catch (e: DateTimeParseException) {
    // Rethrown as the queue's own exception so callers catch one type for every bad line.
    throw FcaMessageParseException("`ts` is not a valid ISO8601 instant: $value")
}

/** One line of the outbound queue: a compact JSON object. */
internal fun encodeFcaMessageLine(message: FcaMessage): String = message.toJson().toString()

/**
 * Decode one queue line, or null for a blank line. Throws [FcaMessageParseException] for a non-blank line
 * that is not valid JSON or is missing a required field.
 */
internal fun decodeFcaMessageLine(line: String): FcaMessage? {
    val trimmed = line.trim()
    // Callers get null for blank lines and can skip them without treating them as errors.
    if (trimmed.isEmpty()) return null
    val json = try {
        // A JSON array or scalar line also lands here, because only an object is accepted.
        JSONObject(trimmed)
    } catch (e: Exception) {
        // Only the first 80 characters go into the message.
        throw FcaMessageParseException("line is not valid JSON: ${trimmed.take(80)}")
    }
    // Can still throw FcaMessageParseException for a missing required field or a bad `ts`.
    return FcaMessage.fromJson(json)
}

/**
 * [JSONObject.optString] that treats a JSON `null`, a missing key or an empty string as absent (null),
 * not the string "null".
 */
internal fun JSONObject.optStringOrNull(key: String): String? {
    // The isNull check is what stops a JSON null from becoming the string "null".
    if (!has(key) || isNull(key)) return null
    // optString stringifies non-string values, so a numeric 42 reads as "42".
    val value = optString(key, "")
    // An empty `text` written by toJson reads back as null, and an empty required field counts as
    // missing.
    return value.ifEmpty { null }
}

/** A required string field; raises [FcaMessageParseException] naming the missing field. */
@Throws(FcaMessageParseException::class)
private fun JSONObject.requiredString(key: String): String =
    optStringOrNull(key) ?: throw FcaMessageParseException("missing required field `$key`")
