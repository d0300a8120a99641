package com.belneto.whatsappcompanion

import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime

/**
 * 2 × 1024³ = 2,147,483,648 bytes. The L suffixes keep the product in Long, since it overflows
 * Int.
 */
const val FCA_DEFAULT_VOLUME_THRESHOLD_BYTES: Long = 2L * 1024L * 1024L * 1024L

/**
 * Plans the volume split for [messages], assuming [messages] is already sorted
 * ascending by timestamp. A violation throws rather than silently
 * mis-bucketing, since calendar buckets are built as contiguous index runs.
 *
 * Threshold rule for choosing granularity: start at year, and descend through
 * half → quarter → month only while a bucket is still over [thresholdBytes].
 * If a month bucket is still over the threshold, it is broken into
 * sequence parts at a message boundary — never mid-message — each part
 * staying as close to [thresholdBytes] as possible while keeping
 * partIndex/partCount for manifest tracking. To guarantee forward progress, a
 * single message that on its own exceeds the threshold still gets its own part
 * (see [splitBySequence]) rather than throwing/infinite-looping.
 */
fun planFcaVolumes(
    messages: List<FcaSizedMessage>,
    thresholdBytes: Long = FCA_DEFAULT_VOLUME_THRESHOLD_BYTES,
): List<FcaVolumePlan> {
    if (thresholdBytes <= 0L) {
        throw FcaVolumePlanException("threshold must be positive, got $thresholdBytes")
    }
    // No messages gives no plans, not one empty volume.
    if (messages.isEmpty()) return emptyList()
    for (i in 1 until messages.size) {
        // Equal timestamps are allowed. Only a strictly earlier timestamp fails, because buckets
        // are contiguous index runs.
        if (messages[i].timestampMillis < messages[i - 1].timestampMillis) {
            throw FcaVolumePlanException(
                "messages must be sorted ascending by timestamp; index $i goes backwards",
            )
        }
    }

    val plans = mutableListOf<FcaVolumePlan>()
    val years = yearBucketsOf(messages)
    for (yearBucket in years) {
        descend(messages, yearBucket, FcaGranularity.YEAR, thresholdBytes, plans)
    }
    return plans
}

private fun descend(
    messages: List<FcaSizedMessage>,
    bucket: Bucket,
    granularity: FcaGranularity,
    thresholdBytes: Long,
    out: MutableList<FcaVolumePlan>,
) {
    // Each call uses a fresh hash set, so media shared across buckets is counted in every bucket.
    val bytes = estimateBytes(messages, bucket.firstIndex, bucket.lastIndex)
    if (bytes <= thresholdBytes) {
        out += FcaVolumePlan(
            label = bucket.label,
            granularity = granularity,
            partIndex = 1,
            partCount = 1,
            firstIndex = bucket.firstIndex,
            lastIndex = bucket.lastIndex,
            estimatedBytes = bytes,
        )
        return
    }
    val finer = nextGranularity(granularity)
    if (finer == null) {
        // At month and still over threshold: break into sequence parts.
        out += splitBySequence(messages, bucket, granularity, thresholdBytes)
        return
    }
    // Children come back in index order, so plans stay in ascending timestamp order.
    for (child in subdivide(messages, bucket, finer)) {
        descend(messages, child, finer, thresholdBytes, out)
    }
}

/**
 * Greedily packs [bucket]'s messages into parts of at most [thresholdBytes]
 * each (best-effort — a single message larger than the threshold still gets
 * a part of its own). A new part opens only when adding the next message would
 * exceed the threshold AND the current part already holds at least one message;
 * this is what guarantees a part is never left empty and that forward progress
 * is always made.
 */
private fun splitBySequence(
    messages: List<FcaSizedMessage>,
    bucket: Bucket,
    granularity: FcaGranularity,
    thresholdBytes: Long,
): List<FcaVolumePlan> {
    // Greedy packer: each part holds as many messages as fit within the threshold.
    val rawParts = mutableListOf<Pair<Int, Int>>() // firstIndex to lastIndex (absolute)
    var partFirst = bucket.firstIndex
    var partMediaHashes = HashSet<String>()
    var partBytes = 0L
    for (i in bucket.firstIndex..bucket.lastIndex) {
        val cost = costOf(messages[i], partMediaHashes)
        // The i > partFirst guard always admits a part's first message, even one over the
        // threshold alone, so no part is ever empty.
        if (i > partFirst && partBytes + cost > thresholdBytes) {
            rawParts += partFirst to (i - 1)
            partFirst = i
            // Each part gets a fresh hash set, so media already counted in the previous part is
            // counted again here.
            partMediaHashes = HashSet()
            partBytes = costOf(messages[i], partMediaHashes)
        } else {
            partBytes += cost
        }
    }
    // The open part is closed after the loop, so every bucket yields at least one part.
    rawParts += partFirst to bucket.lastIndex

    return rawParts.mapIndexed { i, (first, last) ->
        FcaVolumePlan(
            label = bucket.label,
            granularity = granularity,
            partIndex = i + 1,
            partCount = rawParts.size,
            firstIndex = first,
            lastIndex = last,
            estimatedBytes = estimateBytes(messages, first, last),
        )
    }
}

/**
 * Estimates archive size for one contiguous message range, counting each
 * distinct media hash once per call.
 */
private fun estimateBytes(messages: List<FcaSizedMessage>, firstIndex: Int, lastIndex: Int): Long {
    val mediaHashes = HashSet<String>()
    var bytes = 0L
    for (i in firstIndex..lastIndex) {
        bytes += costOf(messages[i], mediaHashes)
    }
    return bytes
}

/**
 * Cost of one message added to a part/bucket whose distinct media hashes are
 * tracked in [seenMediaHashes].
 *
 * Text is counted on every message. Media is counted at most once per distinct hash within the current scope:
 * if the hash is already in [seenMediaHashes], the blob is already paid for. If it is new, the bytes are counted
 * and the hash is recorded so subsequent messages carrying the same blob are free.
 *
 * The set is intentionally mutable — the same set is passed into successive calls to build up the running total
 * across a part or bucket; callers must not reuse a set across unrelated scopes.
 */
private fun costOf(message: FcaSizedMessage, seenMediaHashes: MutableSet<String>): Long {
    var cost = message.textBytes
    val sha = message.mediaSha256
    // add returns false for a hash already seen, so a repeated blob costs only its text. Without a
    // hash, mediaBytes is never counted.
    if (sha != null && seenMediaHashes.add(sha)) {
        cost += message.mediaBytes
    }
    return cost
}

// --- Bucketing helpers ---

private fun nextGranularity(granularity: FcaGranularity): FcaGranularity? = when (granularity) {
    FcaGranularity.YEAR -> FcaGranularity.HALF
    FcaGranularity.HALF -> FcaGranularity.QUARTER
    FcaGranularity.QUARTER -> FcaGranularity.MONTH
    FcaGranularity.MONTH -> null
}

/**
 * Buckets use UTC, so a message near midnight can land in a different month than local time would
 * give.
 */
private fun utc(timestampMillis: Long): ZonedDateTime =
    Instant.ofEpochMilli(timestampMillis).atZone(ZoneOffset.UTC)

// messages is sorted ascending by timestamp (enforced by planFcaVolumes before calling any of these), so
// each calendar bucket is a contiguous run of indices — bucketBy relies on
// that and simply scans in order.
private fun yearBucketsOf(messages: List<FcaSizedMessage>): List<Bucket> =
    bucketBy(messages, 0, messages.size - 1) { t -> utc(t).year.toString() }

private fun subdivide(
    messages: List<FcaSizedMessage>,
    bucket: Bucket,
    granularity: FcaGranularity,
): List<Bucket> = when (granularity) {
    // descend only passes a finer granularity, so this branch is never reached from there. It
    // keeps the when exhaustive.
    FcaGranularity.YEAR -> bucketBy(messages, bucket.firstIndex, bucket.lastIndex) { t ->
        utc(t).year.toString()
    }
    FcaGranularity.HALF -> bucketBy(messages, bucket.firstIndex, bucket.lastIndex) { t ->
        val d = utc(t)
        val half = if (d.monthValue <= 6) 1 else 2
        "%04d-H%d".format(d.year, half)
    }
    FcaGranularity.QUARTER -> bucketBy(messages, bucket.firstIndex, bucket.lastIndex) { t ->
        val d = utc(t)
        // March gives 1, April gives 2, December gives 4.
        val quarter = (d.monthValue - 1) / 3 + 1
        "%04d-Q%d".format(d.year, quarter)
    }
    FcaGranularity.MONTH -> bucketBy(messages, bucket.firstIndex, bucket.lastIndex) { t ->
        val d = utc(t)
        "%04d-%02d".format(d.year, d.monthValue)
    }
}

private fun bucketBy(
    messages: List<FcaSizedMessage>,
    firstIndex: Int,
    lastIndex: Int,
    labelOf: (Long) -> String,
): List<Bucket> {
    // An empty range gives no buckets. Otherwise the first message seeds the first label.
    if (firstIndex > lastIndex) return emptyList()
    val buckets = mutableListOf<Bucket>()
    var start = firstIndex
    var currentLabel = labelOf(messages[firstIndex].timestampMillis)
    for (i in (firstIndex + 1)..lastIndex) {
        val label = labelOf(messages[i].timestampMillis)
        // A bucket closes whenever the label changes. With sorted input, each label forms one
        // contiguous run.
        if (label != currentLabel) {
            buckets += Bucket(start, i - 1, currentLabel)
            start = i
            currentLabel = label
        }
    }
    buckets += Bucket(start, lastIndex, currentLabel)
    return buckets
}

/** A contiguous run of message indices (both inclusive) sharing one calendar [label]. */
private data class Bucket(val firstIndex: Int, val lastIndex: Int, val label: String)
