/*
 * Parses a byte stream of frames laid end to end, each a 13-byte prefix followed by its
 * ciphertext, and opens every payload with the AEAD. The AAD and nonce for each chunk come from
 * the frame's own index, count and final flag, together with the constructor's header digest,
 * volume and base nonce. Each frame's layout, index order and count are checked before its payload
 * is opened. After the loop, the stream must have a terminal chunk, and that chunk's trailer must
 * equal the number of chunks read. All tracking state is local to read, so one reader can parse
 * several streams.
 */
package com.belneto.whatsappcompanion

/**
 * Strict reader: frames, AAD indices, nonces, the trailer, and the
 * complete-set rule are all checked.
 *
 * [read] hard-fails on anything unusual (frame overrun, index jump,
 * chunk-after-terminal, declared chunk count mismatch), and reports
 * complete-set violations as [FcaTruncatedStreamException].
 */
class FcaChunkStreamReader(
    private val aead: FcaAead,
    private val key: ByteArray,
    private val headerSha256: ByteArray,
    private val volume: FcaVolumeRef,
    private val baseNonce: ByteArray,
) {
    /** @throws FcaTruncatedStreamException for complete-set violations. */
    fun read(stream: ByteArray): List<FcaChunk> {
        val chunks = ArrayList<FcaChunk>()
        var expectedIndex = 0
        var terminal = false
        // Until a frame is read this holds the 0 sentinel, so an early truncation reports
        // expectedChunks as null.
        var declaredTotal = 0 // the stream's on-wire count; set by the first frame
        var trailerTotal: Int? = null
        var offset = 0

        // Each pass sets offset to the end of one frame's payload, so frames must be packed with
        // no gaps. An empty stream skips the loop and fails the terminal check.
        while (offset < stream.size) {
            // Any byte after the is_final frame is rejected, even a fragment too short to be a
            // frame.
            if (terminal) throw FcaStreamException("chunk found after the terminal chunk at offset $offset")
            if (offset + FCA_CHUNK_FRAME_PREFIX > stream.size) {
                throw FcaTruncatedStreamException(
                    "stream ends inside a chunk frame at offset $offset",
                    missingFromIndex = null,
                    expectedChunks = declaredTotal.takeIf { it != FCA_TOTAL_CHUNKS_UNKNOWN },
                    foundChunks = chunks.size,
                )
            }
            // The checked reader rejects values above Int.MAX_VALUE, so index, total and
            // payload_len are never negative.
            val chunkIndex = readUInt32BEChecked(stream, offset, "chunk_index")
            val chunkTotal = readUInt32BEChecked(stream, offset + 4, "total_chunks")
            val isFinal = when (stream[offset + 8].toInt()) {
                0 -> false
                1 -> true
                else -> throw FcaStreamException("is_final is neither 0 nor 1 at chunk $chunkIndex")
            }
            val payloadLen = readUInt32BEChecked(stream, offset + 9, "payload_len")
            val payloadStart = offset + FCA_CHUNK_FRAME_PREFIX
            // Compared as Long so a huge payload_len cannot overflow the sum.
            if (payloadStart.toLong() + payloadLen > stream.size) {
                throw FcaTruncatedStreamException(
                    "chunk $chunkIndex declares $payloadLen payload bytes but the stream ends first",
                    missingFromIndex = null,
                    expectedChunks = chunkTotal.takeIf { it != FCA_TOTAL_CHUNKS_UNKNOWN },
                    foundChunks = chunks.size,
                )
            }
            // This sum cannot overflow: the check above ensures it is at most stream.size.
            val payloadEnd = payloadStart + payloadLen

            // Complete-set rule: chunk_index runs 0,1,2,... with no gaps.
            if (chunkIndex != expectedIndex) {
                // Example: after chunks 0 and 1, a frame with index 4 reports 2 missing chunks,
                // starting at index 2.
                throw FcaTruncatedStreamException(
                    "chunk sequence jumps from $expectedIndex to $chunkIndex: ${chunkIndex - expectedIndex} chunk(s) missing starting at $expectedIndex",
                    expectedChunks = chunkTotal.takeIf { it != FCA_TOTAL_CHUNKS_UNKNOWN },
                    foundChunks = chunks.size,
                    missingFromIndex = expectedIndex,
                )
            }
            // The first frame fixes the stream's count and every later frame must repeat it, so
            // mixing 0 with a real count fails.
            if (chunks.isEmpty()) {
                declaredTotal = chunkTotal
            } else if (chunkTotal != declaredTotal) {
                throw FcaStreamException("chunk $chunkIndex declares total_chunks=$chunkTotal, the stream declared $declaredTotal")
            }

            // The AAD repeats the frame's index, count and final flag, so the AEAD's
            // authentication covers these header fields.
            val aad = buildFcaAad(headerSha256, volume.index, volume.total, chunkIndex, chunkTotal, isFinal)
            val payload = stream.copyOfRange(payloadStart, payloadEnd)
            val plaintext = aead.open(key, deriveFcaNonce(baseNonce, volume.index, chunkIndex), aad, payload)

            if (isFinal) {
                // Strip and verify the in-band total_chunks trailer.
                if (plaintext.size < 4) {
                    throw FcaStreamException("terminal chunk is missing its total_chunks trailer")
                }
                // The count is the last 4 bytes of the plaintext. Example: a 3-chunk stream's
                // final plaintext ends 00 00 00 03, and the stored chunk keeps only the bytes
                // before them.
                trailerTotal = readUInt32BEChecked(plaintext, plaintext.size - 4, "trailer total_chunks")
                chunks.add(FcaChunk(chunkIndex, true, plaintext.copyOf(plaintext.size - 4)))
                terminal = true
            } else {
                chunks.add(FcaChunk(chunkIndex, false, plaintext))
            }
            // Both the next index and the offset advance only after the chunk has been opened and
            // stored.
            expectedIndex = chunkIndex + 1
            offset = payloadEnd
        }

        if (!terminal) {
            throw FcaTruncatedStreamException(
                "stream has no terminal chunk: this file is incomplete",
                missingFromIndex = null,
                expectedChunks = declaredTotal.takeIf { it != FCA_TOTAL_CHUNKS_UNKNOWN },
                foundChunks = chunks.size,
            )
        }
        // Trailer rule: the trailer must name exactly the chunk count read.
        if (trailerTotal == null || trailerTotal != chunks.size) {
            // Example: a trailer of 5 with 3 chunks read fails here, with expectedChunks 5 and
            // foundChunks 3.
            throw FcaTruncatedStreamException(
                "terminal chunk says the archive has $trailerTotal chunks but ${chunks.size} were read",
                missingFromIndex = null,
                expectedChunks = trailerTotal,
                foundChunks = chunks.size,
            )
        }
        // Complete-set rule: a declared chunk count must match what
        // actually arrived (streaming-mode sentinels are skipped).
        if (declaredTotal != FCA_TOTAL_CHUNKS_UNKNOWN && declaredTotal != chunks.size) {
            // This runs only in declared mode; streams framed with the 0 sentinel rely on the
            // trailer check alone.
            throw FcaTruncatedStreamException(
                "header framing says $declaredTotal chunks but ${chunks.size} were read",
                missingFromIndex = null,
                expectedChunks = declaredTotal,
                foundChunks = chunks.size,
            )
        }
        // The chunks are in index order from 0, and the terminal chunk is last.
        return chunks
    }
}
