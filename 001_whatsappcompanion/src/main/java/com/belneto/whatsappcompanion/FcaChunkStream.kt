package com.belneto.whatsappcompanion

/**
 * The chunk-stream primitive.
 *
 * One logical plaintext is streamed through the volume's AEAD as a
 * sequence of `(chunk_index, total_chunks, is_final)` domain-separated
 * chunks.
 *
 * Everything here is pure and transport-free - it speaks ciphertext bytes
 * and plaintext bytes, never files.
 */

/** Default streaming chunk size: 1 MiB. */
const val FCA_DEFAULT_CHUNK_BYTES: Int = 1 shl 20

/**
 * Per-chunk wire frame: `chunk_index: u32 BE` + `total_chunks: u32 BE` +
 * `is_final: u8` + `payload_len: u32 BE` = 13 bytes, followed by
 * `payload_len` bytes of ciphertext.
 */
const val FCA_CHUNK_FRAME_PREFIX: Int = 13

// ---------------------------------------------------------------------------
// AAD construction.
//
//   AAD = header_sha256 (32 B)
//         || volume_index  (u32 BE)
//         || volume_total  (u32 BE)
//         || chunk_index   (u32 BE)
//         || total_chunks  (u32 BE)
//         || is_final      (u8)
//
//   total_chunks = 0 (FCA_TOTAL_CHUNKS_UNKNOWN) is the streaming-mode
//                  sentinel: the true count is unknown at write time and
//                  the is_final=1 chunk's plaintext carries the real count
//                  as a 4-byte BE trailer.
// ---------------------------------------------------------------------------

const val FCA_AAD_LENGTH: Int = 32 + 4 + 4 + 4 + 4 + 1

/** Streaming-mode sentinel: total_chunks value for AAD, trailer in final. */
const val FCA_TOTAL_CHUNKS_UNKNOWN: Int = 0

/**
 * Build the per-chunk AEAD AAD. The caller supplies the digest bytes; the
 * 32-length requirement is enforced. `totalChunks = 0`
 * ([FCA_TOTAL_CHUNKS_UNKNOWN]) is the streaming-mode sentinel.
 */
fun buildFcaAad(
    headerSha256: ByteArray,
    volumeIndex: Int,
    volumeTotal: Int,
    chunkIndex: Int,
    totalChunks: Int,
    isFinal: Boolean,
): ByteArray {
    // A digest of the wrong length would shift every later field, so it is rejected before any
    // byte is written.
    if (headerSha256.size != 32) {
        throw FcaStreamException("header_sha256 must be 32 bytes, got ${headerSha256.size}")
    }
    // Fixed 49-byte layout: digest at 0, volume index at 32, volume total at 36, chunk index at
    // 40, total chunks at 44, final flag at 48.
    val out = ByteArray(FCA_AAD_LENGTH)
    var offset = 0
    headerSha256.copyInto(out, offset)
    offset += 32
    putUInt32BE(out, offset, volumeIndex)
    offset += 4
    putUInt32BE(out, offset, volumeTotal)
    offset += 4
    putUInt32BE(out, offset, chunkIndex)
    offset += 4
    putUInt32BE(out, offset, totalChunks)
    offset += 4
    out[offset] = (if (isFinal) 1 else 0).toByte()
    return out
}

// ---------------------------------------------------------------------------
// Per-chunk nonce derivation.
//
//   Each chunk's nonce is derived from the volume's base nonce by XORing
//   its trailing 8 bytes:
//
//     chunk_nonce = base_nonce XOR (... || volume_index(u32 BE) || chunk_index(u32 BE))
// ---------------------------------------------------------------------------

internal fun putUInt32BE(out: ByteArray, offset: Int, value: Int) {
    // Writes the low 32 bits most significant first. A negative Int is written as its
    // two's-complement bits, so -1 becomes FF FF FF FF.
    out[offset] = (value ushr 24 and 0xFF).toByte()
    out[offset + 1] = (value ushr 16 and 0xFF).toByte()
    out[offset + 2] = (value ushr 8 and 0xFF).toByte()
    out[offset + 3] = (value and 0xFF).toByte()
}

/**
 * Derive the AEAD nonce for one chunk. The composite XORs over the base
 * nonce's trailing 4 + 4 bytes; a base nonce shorter than 8 bytes cannot
 * carry the composite and is rejected.
 */
fun deriveFcaNonce(baseNonce: ByteArray, volumeIndex: Int, chunkIndex: Int): ByteArray {
    if (baseNonce.size < 8) {
        throw FcaStreamException("base_nonce is too short: ${baseNonce.size}")
    }
    // Work on a copy so that the caller's base nonce stays unchanged for every chunk.
    val nonce = baseNonce.copyOf()
    val tail = nonce.size
    // The chunk index is XORed into the last four bytes and the volume index into the four before
    // them. For a 12-byte nonce these are offsets 8 and 4. Under one base nonce, distinct (volume,
    // chunk) pairs give distinct nonces.
    xorUInt32BE(nonce, tail - 4, chunkIndex)
    xorUInt32BE(nonce, tail - 8, volumeIndex)
    return nonce
}

private fun xorUInt32BE(out: ByteArray, offset: Int, value: Int) {
    out[offset] = (out[offset].toInt() xor (value ushr 24 and 0xFF)).toByte()
    out[offset + 1] = (out[offset + 1].toInt() xor (value ushr 16 and 0xFF)).toByte()
    out[offset + 2] = (out[offset + 2].toInt() xor (value ushr 8 and 0xFF)).toByte()
    out[offset + 3] = (out[offset + 3].toInt() xor (value and 0xFF)).toByte()
}

// ---------------------------------------------------------------------------
// Checked big-endian u32 reader - range violations throw rather than wrap,
// so a value above Int.MAX_VALUE never slips through as a negative Int.
// ---------------------------------------------------------------------------

internal fun readUInt32BEChecked(bytes: ByteArray, offset: Int, fieldName: String): Int {
    // The value is built in a Long, so bytes 80 00 00 00 read as 2147483648. The check below then
    // rejects it instead of letting it wrap to Int.MIN_VALUE.
    val value = (
        ((bytes[offset].toLong() and 0xFF) shl 24) or
            ((bytes[offset + 1].toLong() and 0xFF) shl 16) or
            ((bytes[offset + 2].toLong() and 0xFF) shl 8) or
            (bytes[offset + 3].toLong() and 0xFF)
    )
    if (value > Int.MAX_VALUE.toLong()) {
        throw FcaStreamException("`$fieldName` is out of range: $value")
    }
    return value.toInt()
}
