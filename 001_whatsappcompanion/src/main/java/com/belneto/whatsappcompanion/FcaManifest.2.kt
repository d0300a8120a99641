package com.belneto.whatsappcompanion

import org.json.JSONArray
import org.json.JSONObject

const val FCA_SOURCE_PROVENANCE_VERSION = 3

const val FCA_UNKNOWN_SOURCE_LABEL = "\u6765\u6e90\u672a\u77e5"

/** The archive-wide manifest `scope` object. */
private fun FcaScope.toJson(): JSONObject {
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
    if (manifests.isEmpty()) throw FcaManifestException("no volumes to index")

    val ids = manifests.map { it.archiveId }.toSet()
    if (ids.size > 1) {
        throw FcaManifestException("volumes belong to different archives: ${ids.sorted()}")
    }
    val totals = manifests.map { it.volumeTotal }.toSet()
    if (totals.size > 1) {
        throw FcaManifestException("volumes disagree on the archive size: ${totals.sorted()}")
    }
    // Safe because the list is non-empty and all totals agree.
    val volumeTotal = totals.first()

    val byIndex = manifests.associateBy { it.volumeIndex }
    // associateBy keeps one entry per key, so a smaller map means two manifests share an index.
    if (byIndex.size != manifests.size) {
        throw FcaManifestException("two volumes claim the same index");
    }

    // Volume spans listed by the first manifest that lists any; used both for
    // present volumes and to label absent ones.
    val spanByIndex = (manifests.firstOrNull { it.volumes.isNotEmpty() }?.volumes ?: emptyList())
        .associateBy { it.index }

    // Only indices 1..volumeTotal are considered. A manifest with an index outside that range is
    // neither present nor missing, though its chats still reach allChats.
    val present = (1..volumeTotal).mapNotNull { index ->
        val manifest = byIndex[index] ?: return@mapNotNull null
        // A present volume takes its own span first, then the span listed by another manifest,
        // then one derived from its chats. If all three are absent it is left out of the present
        // list, yet its index is not reported as missing.
        manifest.thisVolume ?: spanByIndex[index] ?: manifest.chats.spanned(index)
    }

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
                    hadDataFile = false,
                )
            } else {
                // Bound the unknown range by the nearest present neighbours.
                val before = (index - 1 downTo 1).asSequence()
                    .mapNotNull { byIndex[it]?.spanOrNull() }.firstOrNull()
                // For a gap with no listed span, the range runs from the end of the nearest
                // earlier present span to the start of the nearest later one. With volumes 1 and 4
                // present, missing 2 and 3 both get 1's end and 4's start. A side without a
                // neighbour stays null.
                val after = (index + 1..volumeTotal).asSequence()
                    .mapNotNull { byIndex[it]?.spanOrNull() }.firstOrNull()
                FcaMissingVolume(
                    index = index,
                    label = null,
                    fromMillis = before?.toMillis,
                    toMillis = after?.fromMillis,
                    hadDataFile = true,
                )
            }
        }

    // Chats are grouped in volume order, each volume keeping its manifest order.
    val allChats = manifests.sortedBy { it.volumeIndex }.flatMap { it.chats }

    return FcaIndex(
        archiveId = ids.first(),
        volumeTotal = volumeTotal,
        presentVolumes = present,
        missingVolumes = missing,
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
    if (isEmpty()) return null
    return FcaVolumeSpan(
        index = index,
        label = "",
        fromMillis = minOf { it.firstTimestampMillis },
        toMillis = maxOf { it.lastTimestampMillis },
    )
}
