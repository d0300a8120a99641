package com.belneto.whatsappcompanion

/**
 * Writes chunks and the terminal marker; [close] returns the complete blob.
 *
 * Two modes:
 * - declared-count mode: [declaredTotalChunks] provided up front; every
 *   chunk carries that count in its AAD and wire frame.
 * - streaming mode: the count is unknown; every chunk is framed with
 *   total_chunks = 0 in both AAD and wire frame.
 * In both modes the true total rides in a 4-byte BE trailer appended to the
 * final chunk's plaintext.
 */
class FcaChunkStreamWriter(
    private val aead: FcaAead,
    private val key: ByteArray,
    private val headerSha256: ByteArray,
    private val volume: FcaVolumeRef,
    private val baseNonce: ByteArray,
    private val declaredTotalChunks: Int? = null,
) {
    /**
     * Frames stay in memory until close, which joins them in write order.
     */
    private val frames = ArrayList<ByteArray>()
    private var nextIndex = 0
    private var closed = false

    /** Seal and queue one non-final chunk. */
    fun write(plaintext: ByteArray) {
        // Once the stream is closed it cannot grow, so the trailer already written stays accurate.
        if (closed) throw FcaStreamException("stream is already closed")
        frames.add(frame(nextIndex, plaintext, isFinal = false))
        nextIndex++
    }

    /**
     * Seal the terminal chunk (`is_final = 1`; optional [finalPlaintext]
     * payload plus the 4-byte BE total-chunks trailer) and return the
     * complete chunk-stream bytes.
     */
    fun close(finalPlaintext: ByteArray = ByteArray(0)): ByteArray {
        if (closed) throw FcaStreamException("stream is already closed")
        closed = true
        // The count includes the terminal chunk. Two writes followed by close give a trailer of 3,
        // which is what the reader counts.
        val total = nextIndex + 1 // data chunks plus the terminal one
        // An empty finalPlaintext still yields a 4-byte payload, so the terminal chunk always
        // carries its trailer.
        val payload = ByteArray(finalPlaintext.size + 4)
        finalPlaintext.copyInto(payload)
        putUInt32BE(payload, finalPlaintext.size, total)
        frames.add(frame(nextIndex, payload, isFinal = true))
        nextIndex++

        val out = ByteArray(frames.sumOf { it.size } )
        var offset = 0
        for (chunk in frames) {
            chunk.copyInto(out, offset)
            offset += chunk.size
        }
        return out
    }

    private fun frame(
        index: Int,
        plaintext: ByteArray,
        isFinal: Boolean,
    ): ByteArray {
        // The AAD always binds the SAME count as the wire total: declared
        // count in declared mode, the 0 sentinel in streaming mode.
        val wireTotalChunks = declaredTotalChunks ?: FCA_TOTAL_CHUNKS_UNKNOWN
        val aad = buildFcaAad(
            headerSha256, volume.index, volume.total,
            index, wireTotalChunks, isFinal,
        )
        val ciphertext = aead.seal(key, deriveFcaNonce(baseNonce, volume.index, index), aad, plaintext)
        val out = ByteArray(FCA_CHUNK_FRAME_PREFIX + ciphertext.size)
        var offset = 0
        putUInt32BE(out, offset, index); offset += 4
        putUInt32BE(out, offset, wireTotalChunks); offset += 4
        out[offset] = (if (isFinal) 1 else 0).toByte(); offset += 1
        // payload_len records the ciphertext size, including anything the AEAD adds, not the
        // plaintext size.
        putUInt32BE(out, offset, ciphertext.size); offset += 4
        ciphertext.copyInto(out, offset)
        return out
    }
}
