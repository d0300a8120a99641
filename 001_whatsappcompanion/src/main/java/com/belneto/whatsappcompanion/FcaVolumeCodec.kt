package com.belneto.whatsappcompanion

import java.security.MessageDigest
import org.json.JSONObject

/**
 * FCA chat volumes. A volume is one encrypted file holding whole chats:
 *
 *   front header · chunks 0..k of the manifest (pointing at body chunks) ·
 *   data chunks of each chat's messages, in the order the chats were given
 *
 * All chunks share the header's volume and base nonce.
 *
 * The manifest must carry chunk numbers while creating those chunk numbers.
 * The layout is solved by a small fixed point: lay out with the current
 * estimate of manifest chunks, then check what the actual JSON needs. The
 * number of rounds is capped, so a case that does not settle is rejected
 * rather than looping.
 */
const val FCA_MAX_MANIFEST_BYTES = 64L * 1024 * 1024

/**
 * The layout is re-solved rather than iterated indefinitely: the manifest's
 * chunk references and its chunk count are coupled, so a round can settle on
 * the estimate it just used. 8 rounds bounds the worst case and a layout that
 * has not converged by then is rejected rather than being shipped with
 * dangling references.
 */
internal const val FCA_MANIFEST_LAYOUT_ROUNDS = 8

/**
 * An empty body still takes one chunk, so every chat owns at least one chunk and chunkLast is
 * never below chunkFirst. With 1 MiB chunks, 2,500,000 bytes take 3 chunks.
 */
private fun chunkCountFor(byteCount: Int, chunkBytes: Int): Int =
    if (byteCount == 0) 1 else (byteCount + chunkBytes - 1) / chunkBytes

/**
 * Frame the manifest JSON as a big-endian u32 length followed by its UTF-8
 * bytes.
 */
private fun manifestPayload(manifest: FcaManifest): ByteArray {
    val json = manifest.toJson().toString().toByteArray(Charsets.UTF_8)
    val out = ByteArray(4 + json.size)
    out[0] = (json.size ushr 24 and 0xFF).toByte()
    out[1] = (json.size ushr 16 and 0xFF).toByte()
    out[2] = (json.size ushr 8 and 0xFF).toByte()
    out[3] = (json.size and 0xFF).toByte()
    json.copyInto(out, 4)
    return out
}

private fun concat(parts: List<ByteArray>): ByteArray {
    val out = ByteArray(parts.sumOf { it.size })
    var offset = 0
    parts.forEach { it.copyInto(out, offset); offset += it.size }
    return out
}

/**
 * Lay out and encrypt one volume.
 *
 * Checks that each chat's messages ascend by timestamp and that a chat id
 * appears at most once per volume.
 */
fun writeFcaVolume(
    header: FcaHeader,
    manifestTemplate: FcaManifest,
    chats: List<FcaChatInput>,
    aead: FcaAead,
    dataKey: ByteArray,
    chunkBytes: Int = FCA_DEFAULT_CHUNK_BYTES,
): FcaVolumeBytes {
    if (chunkBytes <= 0) throw FcaVolumeCodecException("chunk size must be positive")
    manifestTemplate.assertAgreesWith(header)

    // Bodies are keyed by chatId, so a repeated id would overwrite an earlier body and two
    // manifest entries would share one payload.
    chats.groupingBy(FcaChatInput::chatId).eachCount().filterValues { it > 1 }
        .takeIf { it.isNotEmpty() }?.let {
            throw FcaVolumeCodecException("the same chat appears twice in one volume: ${it.keys.sorted()}")
        }
    for (chat in chats) {
        for (i in 1 until chat.messages.size) {
            // Equal timestamps pass. startedAt and endedAt are read from the first and last
            // message, so they hold only if the order ascends.
            if (chat.messages[i].timestampMillis < chat.messages[i - 1].timestampMillis) {
                throw FcaVolumeCodecException("chat ${chat.chatId} messages are not in ascending order")
            }
        }
    }

    // Each chat body is its messages, one encoded line each, joined by newlines.
    val bodies = chats.associate { chat ->
        chat.chatId to
            chat.messages.joinToString("\n") { encodeFcaMessageLine(it) }.toByteArray(Charsets.UTF_8)
    }

    // The manifest's size depends on the chunk numbers inside it, and those
    // numbers depend on its size. So assume how many chunks it will take, place
    // the chat bodies after them, then check the framed manifest really needs
    // that many.
    fun layout(manifestChunks: Int): List<FcaManifestChat> {
        // Chunks 0 through manifestChunks - 1 hold the manifest, so the first chat body starts
        // right after them.
        var cursor = manifestChunks
        return chats.map { chat ->
            val body = bodies.getValue(chat.chatId)
            val count = chunkCountFor(body.size, chunkBytes)
            val placed = FcaManifestChat(
                chatId = chat.chatId,
                externalChatId = chat.externalChatId,
                source = chat.source,
                title = chat.title,
                messageCount = chat.messages.size,
                firstTimestampMillis = chat.messages.firstOrNull()?.timestampMillis ?: 0L,
                lastTimestampMillis = chat.messages.lastOrNull()?.timestampMillis ?: 0L,
                chunkFirst = cursor,
                chunkLast = cursor + count - 1,
            )
            cursor += count
            placed
        }
    }

    // The guess starts at one chunk. If the framed manifest needs 2, the chats are re-laid from
    // chunk 2 and checked again. It returns only when the count used equals the count needed.
    var manifestChunks = 1
    repeat(FCA_MANIFEST_LAYOUT_ROUNDS) {
        val manifest = manifestTemplate.copy(chats = layout(manifestChunks))
        val needed = chunkCountFor(manifestPayload(manifest).size, chunkBytes)
        if (needed == manifestChunks) {
            return assemble(header, manifest, chats, bodies, manifestChunks, chunkBytes, aead, dataKey)
        }
        manifestChunks = needed
    }
    throw FcaVolumeCodecException("manifest layout did not settle in $FCA_MANIFEST_LAYOUT_ROUNDS rounds")
}

private fun assemble(
    header: FcaHeader,
    manifest: FcaManifest,
    chats: List<FcaChatInput>,
    bodies: Map<String, ByteArray>,
    manifestChunks: Int,
    chunkBytes: Int,
    aead: FcaAead,
    dataKey: ByteArray,
): FcaVolumeBytes {
    val headerBytes = header.encode()
    val plaintexts = ArrayList<ByteArray>()
    fun splitInto(payload: ByteArray, count: Int) {
        var offset = 0
        repeat(count) {
            val end = minOf(offset + chunkBytes, payload.size)
            // A payload shorter than its chunk count, such as an empty body, is padded with empty
            // chunks so chunk numbers match the manifest.
            plaintexts += if (offset < end) payload.copyOfRange(offset, end) else ByteArray(0)
            offset = end
        }
    }
    splitInto(manifestPayload(manifest), manifestChunks)
    for (chat in chats) {
        val body = bodies.getValue(chat.chatId)
        splitInto(body, chunkCountFor(body.size, chunkBytes))
    }

    // The last chunk goes through close(), which returns the whole encrypted stream.
    val writer = FcaChunkStreamWriter(
        aead, dataKey, headerSha256(headerBytes),
        header.volume, header.baseNonce, plaintexts.size,
    )
    // The list always holds at least one manifest chunk, so last() has an element.
    for (index in 0 until plaintexts.size - 1) writer.write(plaintexts[index])
    val stream = writer.close(plaintexts.last())
    val ciphertextSha256 = MessageDigest.getInstance("SHA-256").digest(stream)

    return FcaVolumeBytes(
        patchCiphertextSha256(headerBytes, ciphertextSha256),
        stream,
    )
}

/**
 * Verify the pre-check against the actual stream sha, decrypt every chunk,
 * read the manifest, then read each chat's messages.
 */
fun readFcaVolume(
    bytes: ByteArray,
    aead: FcaAead,
    dataKey: ByteArray,
): FcaVolumeContents {
    val headerLength = FcaHeader.headerLengthOf(bytes)
    val header = FcaHeader.decode(bytes)
    val stream = bytes.copyOfRange(headerLength, bytes.size)

    // A whole-stream hash catches truncation or damage before any chunk is decrypted.
    val precheckExpected = readCiphertextSha256(bytes)
    val precheckActual = MessageDigest.getInstance("SHA-256").digest(stream)
    // The lambda throws, so callers get FcaVolumeCodecException rather than the
    // IllegalStateException check would raise.
    check(precheckExpected.contentEquals(precheckActual)) {
        throw FcaVolumeCodecException("this file is damaged or incomplete (pre-check failed)")
    }

    val chunks = FcaChunkStreamReader(
        aead, dataKey, headerSha256(bytes.copyOf(headerLength)),
        header.volume, header.baseNonce,
    ).read(stream)

    val manifest = readManifest(chunks)
    manifest.assertAgreesWith(header)

    val chats = manifest.chats.map { entry ->
        if (entry.chunkLast >= chunks.size) {
            throw FcaVolumeCodecException(
                "manifest points chat ${entry.chatId} at chunk ${entry.chunkLast}, " +
                    "but the volume has ${chunks.size} chunks",
            )
        }
        val body = chunks.subList(entry.chunkFirst, entry.chunkLast + 1)
            .let { concat(it.map(FcaChunk::plaintext)) }
        // An empty body reads as one empty line. Lines the decoder maps to null are dropped, and
        // the count check below catches any loss.
        val messages = String(body, Charsets.UTF_8)
            .lineSequence().mapNotNull { decodeFcaMessageLine(it) }.toList()
        if (messages.size != entry.messageCount) {
            throw FcaVolumeCodecException(
                "chat ${entry.chatId} declares ${entry.messageCount} messages but ${messages.size} were read",
            )
        }
        FcaChatInput(entry.chatId, entry.externalChatId, entry.source, entry.title, messages)
    }

    return FcaVolumeContents(header, manifest, chats)
}

/** The manifest fills chunks 0..k, prefixed with its big-endian u32 length. */
private fun readManifest(chunks: List<FcaChunk>): FcaManifest {
    check(chunks.isNotEmpty()) { throw FcaVolumeCodecException("volume has no chunks") }
    val first = chunks[0].plaintext
    check(first.size >= 4) { throw FcaVolumeCodecException("volume does not start with a manifest") }
    // The prefix is built as a Long so a set top bit cannot make it negative. Under the cap, the
    // toInt below always fits.
    val length = ((first[0].toLong() and 0xFF) shl 24) or ((first[1].toLong() and 0xFF) shl 16) or
        ((first[2].toLong() and 0xFF) shl 8) or (first[3].toLong() and 0xFF)
    check(length <= FCA_MAX_MANIFEST_BYTES) {
        throw FcaVolumeCodecException("manifest declares $length bytes, over the cap")
    }
    var remaining = length.toInt()
    // The first chunk starts with the 4-byte length prefix.
    var taken = 4
    var chunk = 0
    val buffer = ArrayList<ByteArray>()
    while (remaining > 0) {
        check(chunk < chunks.size) {
            throw FcaVolumeCodecException("manifest is truncated: $remaining bytes never arrived")
        }
        val plaintext = chunks[chunk].plaintext
        val take = minOf(plaintext.size - taken, remaining)
        buffer += plaintext.copyOfRange(taken, taken + take)
        remaining -= take
        taken = 0
        chunk++
    }
    return try {
        FcaManifest.fromJson(JSONObject(String(concat(buffer), Charsets.UTF_8)))
    } catch (e: FcaManifestException) {
        throw e
    } catch (e: Exception) {
        throw FcaVolumeCodecException("manifest is not valid JSON")
    }
}
