/*
 * Reads and writes the archive manifest JSON, and rebuilds an archive index from a set of
 * per-volume manifests. `fromJson` checks the version and required keys, and fills in fallback
 * values for the source fields of manifests older than v3. `toJson` writes the same key constants,
 * adds the source fields only from v3 on, and refuses the fallback label there. `assertAgreesWith`
 * compares a manifest with its volume header. `rebuildFcaIndex` requires one archive id, one
 * volume total and distinct indices. It then lists present and missing volumes with their time
 * spans, and bounds unknown gaps by neighbouring volumes.
 */
package com.belneto.whatsappcompanion

import org.json.JSONArray
import org.json.JSONObject

/**
 * manifest.json。与 header.json 的字段必须一致（见 [assertAgreesWith]）。
 *
 * v3 起新增 [sourceAccountId] 与 [sourceLabel]。更早版本的档案里没有来源字段，读入时
 * sourceAccountId 用 archive_id 兜底、sourceLabel 记为“来源未知”。
 * 读入接受 format_version 不高于 3 的 manifest。
 */
data class FcaManifest(
    val formatVersion: Int = FCA_FORMAT_VERSION,
    val archiveId: String,
    /** 来源账号标识；v3 以前的档案读入时为 archiveId，[sourceLabel] 为“来源未知”。 */
    val sourceAccountId: String,
    val sourceLabel: String,
    val createdAtMillis: Long,
    val includes: FcaIncludes,
    val scope: FcaScope,
    val completeness: FcaCompleteness = FcaCompleteness(),
    /** null = 档案未记录来源时区。 */
    val sourceTimeZoneId: String? = null,
    /** 本卷序号（1 起）。 */
    val volumeIndex: Int,
    /** 序列总卷数。 */
    val volumeTotal: Int,
    val volumes: List<FcaVolumeSpan>,
    val chats: List<FcaManifestChat>,
) {
    /** v3+ 才记录来源账号与标签；更早版本只能用 archive_id 兜底区分来源。 */
    val sourceProvenanceRecorded: Boolean get() = formatVersion >= FCA_SOURCE_PROVENANCE_VERSION

    /** 本卷的 [FcaVolumeSpan]，没有则为 null。 */
    val thisVolume: FcaVolumeSpan? get() = volumes.firstOrNull { it.index == volumeIndex }

    /**
     * header 与 manifest 的一致性校验，不一致时抛 [FcaManifestException]。
     */
    fun assertAgreesWith(header: FcaHeader) {
        // The checks run in order: format version, includes, volume index and total, then archive
        // id. The first mismatch throws. Source fields, scope, completeness and chats are not
        // compared with the header.
        if (header.formatVersion != formatVersion)
            throw FcaManifestException("header uses format version ${header.formatVersion} but the manifest uses $formatVersion")
        if (header.includes != includes)
            throw FcaManifestException("header declares includes=${header.includes} but the manifest declares $includes")
        if (header.volume.index != volumeIndex || header.volume.total != volumeTotal)
            throw FcaManifestException("header is volume ${header.volume.index}/${header.volume.total}, manifest is $volumeIndex/$volumeTotal")
        if (header.volume.archiveId != archiveId)
            throw FcaManifestException("header and manifest disagree on archive_id")
    }

    /**
     * Every key written here comes from the same constants that `fromJson` reads. The nested scope
     * and completeness objects are built by the private extensions at the end of the file.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put(KEY_FORMAT_VERSION, formatVersion)
        put(KEY_ARCHIVE_ID, archiveId)
        // v3 才写这两个键。
        if (formatVersion >= FCA_SOURCE_PROVENANCE_VERSION) {
            // From v3 on, a blank account id, a blank label, or a label equal to the pre-v3
            // fallback all throw. For example, a manifest read from a v2 file keeps label "来源未知".
            // Calling `copy(formatVersion = 3)` on it and then `toJson` fails instead of writing
            // the fallback as a real source.
            if (sourceAccountId.isBlank()) throw FcaManifestException("`source_account_id` must not be blank")
            if (sourceLabel.isBlank() || sourceLabel == "来源未知") {
                throw FcaManifestException("`source_label` must record the export-time source")
            }
            put(KEY_SOURCE_ACCOUNT_ID, sourceAccountId)
            put(KEY_SOURCE_LABEL, sourceLabel)
        }
        put(KEY_CREATED_AT, formatFcaTimestamp(createdAtMillis))
        // The three flags are always written explicitly. On read, a missing flag defaults to true.
        put(
            KEY_INCLUDES,
            JSONObject()
                .put("text", includes.text)
                .put("media", includes.media)
                .put("files", includes.files),
        )
        put(KEY_SCOPE, scope.toJson())
        put(KEY_COMPLETENESS, completeness.toJson())
        // 来源时区未知时不写。
        if (sourceTimeZoneId != null) put(KEY_SOURCE_TIMEZONE, sourceTimeZoneId)
        // The `volume` object carries this volume's index and the series total. `fromJson`
        // requires both to be positive.
        put(
            KEY_VOLUME,
            JSONObject().put(KEY_VOLUME_INDEX, volumeIndex).put(KEY_VOLUME_TOTAL, volumeTotal),
        )
        // Each span is written with its index, label and from/to timestamps. On read, a span whose
        // index is below 1 is rejected.
        val volumesJson = JSONArray()
        for (span in volumes) {
            volumesJson.put(
                JSONObject()
                    .put(KEY_VOLUME_INDEX, span.index)
                    .put(KEY_SPAN_LABEL, span.label)
                    .put(KEY_SPAN_FROM, formatFcaTimestamp(span.fromMillis))
                    .put(KEY_SPAN_TO, formatFcaTimestamp(span.toMillis)),
            )
        }
        put(KEY_VOLUMES, volumesJson)
        val chatsJson = JSONArray()
        for (chat in chats) {
            // title 为 null 时不写。
            val chatJson = JSONObject()
                .put(KEY_CHAT_ID, chat.chatId)
                .put(KEY_CHAT_EXTERNAL_ID, chat.externalChatId)
                .put(KEY_CHAT_SOURCE, chat.rawSource)
            if (chat.title != null) chatJson.put(KEY_CHAT_TITLE, chat.title)
            chatJson
                .put(KEY_CHAT_MESSAGE_COUNT, chat.messageCount)
                .put(KEY_CHAT_FIRST_TS, formatFcaTimestamp(chat.firstTimestampMillis))
                .put(KEY_CHAT_LAST_TS, formatFcaTimestamp(chat.lastTimestampMillis))
                .put(KEY_CHAT_CHUNK_FIRST, chat.chunkFirst)
                .put(KEY_CHAT_CHUNK_LAST, chat.chunkLast)
            chatsJson.put(chatJson)
        }
        put(KEY_CHATS, chatsJson)
    }

    /**
     * These key constants are shared by `toJson` and `fromJson`. Some names share one string
     * ("chats", "label", "from", "to", "chat_id", "index") because they live in different nested
     * objects.
     */
    companion object {
        const val KEY_FORMAT_VERSION = "format_version"
        const val KEY_ARCHIVE_ID = "archive_id"
        const val KEY_SOURCE_ACCOUNT_ID = "source_account_id"
        const val KEY_SOURCE_LABEL = "source_label"
        const val KEY_CREATED_AT = "created_at"
        const val KEY_INCLUDES = "includes"
        const val KEY_SCOPE = "scope"
        const val KEY_COMPLETENESS = "completeness"
        const val KEY_COMPLETENESS_ATTEMPTED_ALL_IN_SCOPE = "attempted_all_in_scope"
        const val KEY_COMPLETENESS_FAILED_CHATS = "failed_chats"
        const val KEY_COMPLETENESS_TRUNCATED_CHATS = "truncated_chats"
        const val KEY_INCOMPLETE_CHAT_ID = "chat_id"
        const val KEY_INCOMPLETE_CHAT_LABEL = "label"
        const val KEY_SOURCE_TIMEZONE = "source_timezone"
        const val KEY_SCOPE_CHATS = "chats"
        const val KEY_SCOPE_TIME_RANGE = "time_range"
        const val KEY_SCOPE_FROM = "from"
        const val KEY_SCOPE_TO = "to"
        const val KEY_SCOPE_ALL = "all"
        const val KEY_VOLUME = "volume"
        const val KEY_VOLUMES = "volumes"
        const val KEY_VOLUME_INDEX = "index"
        const val KEY_VOLUME_TOTAL = "total"
        const val KEY_SPAN_LABEL = "label"
        const val KEY_SPAN_FROM = "from"
        const val KEY_SPAN_TO = "to"
        const val KEY_CHATS = "chats"
        const val KEY_CHAT_ID = "chat_id"
        const val KEY_CHAT_EXTERNAL_ID = "external_chat_id"
        const val KEY_CHAT_SOURCE = "source"
        const val KEY_CHAT_TITLE = "title"
        const val KEY_CHAT_MESSAGE_COUNT = "message_count"
        const val KEY_CHAT_FIRST_TS = "first_ts"
        const val KEY_CHAT_LAST_TS = "last_ts"
        const val KEY_CHAT_CHUNK_FIRST = "chunk_first"
        const val KEY_CHAT_CHUNK_LAST = "chunk_last"

        /** 接受 format_version 不高于 3 的 manifest；v3 以前缺来源字段时用兜底值。 */
        fun fromJson(json: JSONObject): FcaManifest {
            // -1 marks a missing `format_version`, so any version of 0 or more passes this check.
            // A version above `FCA_FORMAT_VERSION` is rejected rather than read partially.
            val formatVersion = json.optInt(KEY_FORMAT_VERSION, -1)
            if (formatVersion < 0) throw FcaManifestException("manifest has no `$KEY_FORMAT_VERSION`")
            if (formatVersion > FCA_FORMAT_VERSION) {
                throw FcaManifestException("manifest `$KEY_FORMAT_VERSION` $formatVersion is newer than supported version $FCA_FORMAT_VERSION")
            }
            val archiveId = json.optStringOrNull(KEY_ARCHIVE_ID)
                ?: throw FcaManifestException("manifest has no `$KEY_ARCHIVE_ID`")
            // From v3 on, `source_account_id` and `source_label` are required. Below v3 the
            // account id falls back to the archive id. For example, a v2 manifest with archive_id
            // "a1" reads as sourceAccountId "a1" and sourceLabel "来源未知".
            val sourceAccountId = if (formatVersion >= FCA_SOURCE_PROVENANCE_VERSION)
                json.optStringOrNull(KEY_SOURCE_ACCOUNT_ID)
                    ?: throw FcaManifestException("v$formatVersion manifest has no `$KEY_SOURCE_ACCOUNT_ID`")
            else archiveId
            val sourceLabel = if (formatVersion >= FCA_SOURCE_PROVENANCE_VERSION)
                json.optStringOrNull(KEY_SOURCE_LABEL)
                    ?: throw FcaManifestException("v$formatVersion manifest has no `$KEY_SOURCE_LABEL`")
            else "来源未知"
            // `includes` and `volume` are required objects. `scope` and `completeness` may be
            // absent and then get defaults.
            val includesJson = json.optJSONObject(KEY_INCLUDES)
                ?: throw FcaManifestException("manifest has no `$KEY_INCLUDES`")
            val volumeJson = json.optJSONObject(KEY_VOLUME)
                ?: throw FcaManifestException("manifest has no `$KEY_VOLUME`")
            val volumes = mutableListOf<FcaVolumeSpan>()
            // The `volumes` array is optional. Non-object entries are skipped, each kept span
            // needs an index of 1 or more, and a missing label becomes the empty string.
            json.optJSONArray(KEY_VOLUMES)?.let { array ->
                for (i in 0 until array.length()) {
                    val span = array.optJSONObject(i) ?: continue
                    val index = span.optInt(KEY_VOLUME_INDEX, -1)
                    if (index <= 0) throw FcaManifestException("volume span has no valid `$KEY_VOLUME_INDEX`")
                    volumes.add(
                        FcaVolumeSpan(
                            index = index,
                            label = span.optStringOrNull(KEY_SPAN_LABEL).orEmpty(),
                            fromMillis = parseFcaTimestamp(span.optString(KEY_SPAN_FROM, "")),
                            toMillis = parseFcaTimestamp(span.optString(KEY_SPAN_TO, "")),
                        )
                    )
                }
            }
            val chats = mutableListOf<FcaManifestChat>()
            json.optJSONArray(KEY_CHATS)?.let { array ->
                for (i in 0 until array.length()) {
                    val chat = array.optJSONObject(i) ?: continue
                    // The source string is kept unchanged as `rawSource` next to the parsed
                    // `FcaSource`. `toJson` writes `rawSource` back, so the original wire value is
                    // preserved.
                    val rawSource = chat.optStringOrNull(KEY_CHAT_SOURCE)
                        ?: throw FcaManifestException("chat entry has no `$KEY_CHAT_SOURCE`")
                    // Both bounds default to -1, so a missing `chunk_first` fails the first test
                    // and a missing `chunk_last` fails the second. Equal bounds are allowed: 2..2
                    // passes, while 3..1 throws.
                    val chunkFirst = chat.optInt(KEY_CHAT_CHUNK_FIRST, -1)
                    val chunkLast = chat.optInt(KEY_CHAT_CHUNK_LAST, -1)
                    if (chunkFirst < 0 || chunkLast < chunkFirst) {
                        throw FcaManifestException("chat entry has an invalid chunk range")
                    }
                    chats.add(
                        FcaManifestChat(
                            chatId = chat.optStringOrNull(KEY_CHAT_ID)
                                ?: throw FcaManifestException("chat entry has no `$KEY_CHAT_ID`"),
                            externalChatId = chat.optStringOrNull(KEY_CHAT_EXTERNAL_ID)
                                ?: throw FcaManifestException("chat entry has no `$KEY_CHAT_EXTERNAL_ID`"),
                            source = FcaSource.fromWire(rawSource),
                            title = chat.optStringOrNull(KEY_CHAT_TITLE),
                            messageCount = chat.optInt(KEY_CHAT_MESSAGE_COUNT, 0),
                            firstTimestampMillis = parseFcaTimestamp(chat.optString(KEY_CHAT_FIRST_TS, "")),
                            lastTimestampMillis = parseFcaTimestamp(chat.optString(KEY_CHAT_LAST_TS, "")),
                            chunkFirst = chunkFirst,
                            chunkLast = chunkLast,
                            rawSource = rawSource,
                        )
                    )
                }
            }
            // Inside includes, each missing flag defaults to true. The includes object itself is
            // required (checked above).
            return FcaManifest(
                formatVersion = formatVersion,
                archiveId = archiveId,
                sourceAccountId = sourceAccountId,
                sourceLabel = sourceLabel,
                createdAtMillis = parseFcaTimestamp(json.optString(KEY_CREATED_AT, "")),
                includes = FcaIncludes(
                    text = includesJson.optBoolean("text", true),
                    media = includesJson.optBoolean("media", true),
                    files = includesJson.optBoolean("files", true),
                ),
                scope = parseScope(json.optJSONObject(KEY_SCOPE)),
                completeness = parseCompleteness(json.optJSONObject(KEY_COMPLETENESS)),
                sourceTimeZoneId = json.optStringOrNull(KEY_SOURCE_TIMEZONE),
                volumeIndex = volumeJson.optInt(KEY_VOLUME_INDEX, -1).also {
                    // The volume index and total are validated only after every other field has
                    // been parsed. Neither is compared with the other here.
                    if (it <= 0) throw FcaManifestException("`${KEY_VOLUME_INDEX}` must be 1-based")
                },
                volumeTotal = volumeJson.optInt(KEY_VOLUME_TOTAL, -1).also {
                    if (it <= 0) throw FcaManifestException("`${KEY_VOLUME_TOTAL}` must be positive")
                },
                volumes = volumes,
                chats = chats,
            )
        }

        /**
         * A missing `scope` gives the default `FcaScope()`. In `chats`, an array becomes `Only`,
         * with empty-string entries dropped. A missing key or "all" becomes `All`, and any other
         * value throws. An explicit JSON null comes back from `opt` as `JSONObject.NULL`, not
         * Kotlin null, so it takes the throwing branch.
         */
        private fun parseScope(json: JSONObject?): FcaScope {
            if (json == null) return FcaScope()
            val chats = when (val value = json.opt(KEY_SCOPE_CHATS)) {
                is JSONArray -> FcaScopeChats.Only(List(value.length()) { i -> value.optString(i, "").ifEmpty { null } }.filterNotNull())
                null, KEY_SCOPE_ALL -> FcaScopeChats.All
                else -> throw FcaManifestException("`$KEY_SCOPE_CHATS` must be \"$KEY_SCOPE_ALL\" or a list")
            }
            // A `time_range` object becomes `Between`, with both ends parsed by
            // `parseFcaTimestamp`. A missing key or "all" becomes `All`, and any other value
            // throws.
            val timeRange = when (val value = json.opt(KEY_SCOPE_TIME_RANGE)) {
                is JSONObject -> FcaScopeTimeRange.Between(
                    parseFcaTimestamp(value.optString(KEY_SCOPE_FROM, "")),
                    parseFcaTimestamp(value.optString(KEY_SCOPE_TO, "")),
                )
                null, KEY_SCOPE_ALL -> FcaScopeTimeRange.All
                else -> throw FcaManifestException("`$KEY_SCOPE_TIME_RANGE` must be \"$KEY_SCOPE_ALL\" or an object")
            }
            return FcaScope(chats, timeRange)
        }

        /**
         * 缺少该键时不视为完整：`attempted_all_in_scope` 缺省为 false。
         */
        private fun parseCompleteness(json: JSONObject?) = FcaCompleteness(
            attemptedAllInScope = json?.optBoolean(KEY_COMPLETENESS_ATTEMPTED_ALL_IN_SCOPE, false) ?: false,
            failedChats = parseIncompleteChats(json?.optJSONArray(KEY_COMPLETENESS_FAILED_CHATS)),
            truncatedChats = parseIncompleteChats(json?.optJSONArray(KEY_COMPLETENESS_TRUNCATED_CHATS)),
        )

        /**
         * A missing array yields an empty list. Unlike the volume and chat arrays, a non-object
         * entry here throws instead of being skipped, and each entry must carry both `chat_id` and
         * `label`.
         */
        private fun parseIncompleteChats(json: JSONArray?): List<FcaIncompleteChat> =
            json?.let { array ->
                MutableList(array.length()) { i ->
                    val entry = array.optJSONObject(i)
                        ?: throw FcaManifestException("completeness chat entry $i is not an object")
                    FcaIncompleteChat(
                        chatId = entry.optStringOrNull(KEY_INCOMPLETE_CHAT_ID)
                            ?: throw FcaManifestException("completeness chat entry has no `$KEY_INCOMPLETE_CHAT_ID`"),
                        label = entry.optStringOrNull(KEY_INCOMPLETE_CHAT_LABEL)
                            ?: throw FcaManifestException("completeness chat entry has no `$KEY_INCOMPLETE_CHAT_LABEL`"),
                    )
                }
            } ?: emptyList()
    }
}

/**
 * Both reading and writing use this version as the point from which the source account id and
 * label are required.
 */
const val FCA_SOURCE_PROVENANCE_VERSION = 3

const val FCA_UNKNOWN_SOURCE_LABEL = "\u6765\u6e90\u672a\u77e5"

/** The archive-wide manifest `scope` object. */
private fun FcaScope.toJson(): JSONObject {
    // This is the inverse of `parseScope`: `All` is written as the string "all", and `Only` as an
    // array of chat ids. A range is written as a from/to object.
    val chatsJson: Any = when (chats) {
        is FcaScopeChats.All -> "all"
        is FcaScopeChats.Only -> JSONArray(chats.chatIds)
    }
    val rangeJson: Any = when (timeRange) {
        is FcaScopeTimeRange.All -> "all"
        is FcaScopeTimeRange.Between -> JSONObject()
            .put("from", formatFcaTimestamp(timeRange.fromMillis))
            .put("to", formatFcaTimestamp(timeRange.toMillis))
    }
    return JSONObject()
        .put("chats", chatsJson)
        .put("time_range", rangeJson)
}

/** The archive-wide manifest `completeness` object. */
private fun FcaCompleteness.toJson(): JSONObject = JSONObject()
    .put("attempted_all_in_scope", attemptedAllInScope)
    .put("failed_chats", failedChats.incompleteChatsToJson())
    .put("truncated_chats", truncatedChats.incompleteChatsToJson())

/**
 * Each entry is written as an object with `chat_id` and `label`, the two keys that
 * `parseIncompleteChats` requires.
 */
private fun List<FcaIncompleteChat>.incompleteChatsToJson(): JSONArray {
    val arr = JSONArray()
    for (chat in this) {
        arr.put(JSONObject().put("chat_id", chat.chatId).put("label", chat.label))
    }
    return arr
}

// --- index rebuild -----------------------------------------------------------

/**
 * Rebuild the archive index from the manifests of whatever volumes are present.
 * Reports which volumes exist, which range each covers, and which are absent.
 * Throws [FcaManifestException] if the manifests do not describe one coherent
 * archive.
 */
fun rebuildFcaIndex(manifests: List<FcaManifest>): FcaIndex {
    // An empty input list throws rather than returning an empty index.
    if (manifests.isEmpty()) throw FcaManifestException("no volumes to index")

    // Archive ids are compared as a set. The error message lists the distinct ids in sorted order.
    val ids = manifests.map { it.archiveId }.toSet()
    if (ids.size > 1) {
        throw FcaManifestException("volumes belong to different archives: ${ids.sorted()}")
    }
    val totals = manifests.map { it.volumeTotal }.toSet()
    if (totals.size > 1) {
        throw FcaManifestException("volumes disagree on the archive size: ${totals.sorted()}")
    }
    // The set check above leaves exactly one total, so `first()` is that shared value.
    val volumeTotal = totals.first()

    // `associateBy` keeps one manifest per index, so the map shrinks when indices repeat. For
    // example, indices [1, 2, 2] give a map of size 2 against 3 manifests, and the call throws.
    val byIndex = manifests.associateBy { it.volumeIndex }
    if (byIndex.size != manifests.size) {
        throw FcaManifestException("two volumes claim the same index");
    }

    // Volume spans listed by the first manifest that lists any; used both for
    // present volumes and to label absent ones.
    val spanByIndex = (manifests.firstOrNull { it.volumes.isNotEmpty() }?.volumes ?: emptyList())
        .associateBy { it.index }

    // Only indices from 1 to `volumeTotal` are walked. For each present volume the span comes from
    // its own `thisVolume` first, then from the first manifest that lists spans, then from its
    // chats. If none of these exists, the volume yields null and is dropped from `present`.
    val present = (1..volumeTotal).mapNotNull { index ->
        val manifest = byIndex[index] ?: return@mapNotNull null
        manifest.thisVolume ?: spanByIndex[index] ?: manifest.chats.spanned(index)
    }

    // An index is missing when no manifest claims it. If a listed span is known, its label and
    // range are exact. Otherwise the range is estimated and marked approximate.
    val missing = (1..volumeTotal)
        .filter { it !in byIndex }
        .map { index ->
            val known = spanByIndex[index]
            if (known != null) {
                FcaMissingVolume(
                    index = index,
                    label = known.label,
                    fromMillis = known.fromMillis,
                    toMillis = known.toMillis,
                    isApproximate = false,
                )
            } else {
                // Bound the unknown range by the nearest present neighbours.
                val before = (index - 1 downTo 1).asSequence()
                    .mapNotNull { byIndex[it]?.spanOrNull() }.firstOrNull()
                val after = (index + 1..volumeTotal).asSequence()
                    .mapNotNull { byIndex[it]?.spanOrNull() }.firstOrNull()
                // For example, with total 5 and volumes 1, 2 and 5 present, absent volumes 3 and 4
                // with no listed span both get from = the end of volume 2 and to = the start of
                // volume 5. A side with no present neighbour stays null.
                FcaMissingVolume(
                    index = index,
                    label = null,
                    fromMillis = before?.toMillis,
                    toMillis = after?.fromMillis,
                    isApproximate = true,
                )
            }
        }

    // Chats are concatenated in volume-index order regardless of input order. A chat that appears
    // in several volumes keeps one entry per volume.
    val allChats = manifests.sortedBy { it.volumeIndex }.flatMap { it.chats }

    // The id check above leaves exactly one archive id in the set.
    return FcaIndex(
        archiveId = ids.first(),
        volumeTotal = volumeTotal,
        present = present,
        missing = missing,
        chats = allChats,
    )
}

/**
 * The manifest's own `this_volume` span, or — when it has none — one derived
 * from the chats it holds.
 */
private fun FcaManifest.spanOrNull(): FcaVolumeSpan? =
    thisVolume ?: chats.spanned(volumeIndex)

/** Derive a volume's span from the chats present in it; null when it holds none. */
private fun List<FcaManifestChat>.spanned(index: Int): FcaVolumeSpan? {
    // A volume with no chats has no derivable span. Otherwise the label is empty and the span runs
    // from the earliest first timestamp to the latest last timestamp. For example, chats covering
    // 100..200 and 50..150 give a span of 50..200.
    if (isEmpty()) return null
    return FcaVolumeSpan(
        index = index,
        label = "",
        fromMillis = minOf { it.firstTimestampMillis },
        toMillis = maxOf { it.lastTimestampMillis },
    )
}
