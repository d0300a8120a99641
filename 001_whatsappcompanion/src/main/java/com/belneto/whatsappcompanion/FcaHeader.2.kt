package com.belneto.whatsappcompanion

import java.security.MessageDigest
import org.json.JSONObject

/**
 * `.fca` container layout:
 *
 *   0      4  magic        "FCA1"
 *   4      4  header_len   u32 BE
 *   8      32 ciphertext_sha256
 *   40     …  metadata     UTF-8 JSON
 */

const val FCA_MAGIC = "FCA1"

/** Format version of the container. */
const val FCA_FORMAT_VERSION = 3
const val FCA_MAGIC_LENGTH = 4
const val FCA_HEADER_LENGTH_OFFSET = FCA_MAGIC_LENGTH
const val FCA_CIPHERTEXT_SHA256_OFFSET = FCA_HEADER_LENGTH_OFFSET + 4
const val FCA_CIPHERTEXT_SHA256_LENGTH = 32   // SHA-256
const val FCA_HEADER_JSON_OFFSET =
    FCA_CIPHERTEXT_SHA256_OFFSET + FCA_CIPHERTEXT_SHA256_LENGTH   // 40

/** Upper bound on the size of the JSON metadata section. */
const val FCA_MAX_HEADER_JSON_BYTES = 1 shl 20

/** The AEAD cipher name. */
const val FCA_AEAD_NAME = "xchacha20poly1305"

/** The KDF name. */
const val FCA_KDF_NAME = "argon2id"

private const val HEX_DIGITS = "0123456789abcdef"

fun ByteArray.toHex(): String = buildString(size * 2) {
    for (byte in this@toHex) {
        // Masking drops the sign extension: byte -1 becomes 255 and prints as "ff".
        val value = byte.toInt() and 0xFF
        append(HEX_DIGITS[value ushr 4]).append(HEX_DIGITS[value and 0x0F])
    }
}

fun String.fromHex(fieldName: String): ByteArray {
    // An odd length cannot split into byte pairs; an empty string yields an empty array.
    if (length % 2 != 0) throw FcaHeaderException("`$fieldName` is not valid hex")
    return ByteArray(length / 2) { i ->
        val hi = HEX_DIGITS.indexOf(this[i * 2].lowercaseChar())
        val lo = HEX_DIGITS.indexOf(this[i * 2 + 1].lowercaseChar())
        if (hi < 0 || lo < 0) throw FcaHeaderException("`$fieldName` is not valid hex")
        (hi shl 4 or lo).toByte()
    }
}

/** Reads a positive integer field; a missing or non-positive value raises
 * [FcaHeaderException] instead of flowing on. */
internal fun JSONObject.requiredPositiveInt(key: String): Int {
    // A missing or unconvertible value falls back to -1, so it fails the same check as zero.
    val value = optInt(key, -1)
    if (value <= 0) throw FcaHeaderException("`$key` must be a positive integer")
    return value
}

/** The key wraps must carry exactly [FcaKeyWrap.REQUIRED_LABELS], in that
 * order, and the first two must not share a KDF salt. */
fun assertFcaKeyWrapsAreWellFormed(wraps: List<FcaKeyWrap>) {
    // List equality compares size and order, so a missing, extra, repeated or reordered label is
    // refused.
    if (wraps.map { it.label } != FcaKeyWrap.REQUIRED_LABELS)
        throw FcaKeyWrapException(
            "key_wraps must be exactly ${FcaKeyWrap.REQUIRED_LABELS} in that order, got ${wraps.map { it.label }}",
        )
    if (wraps[0].kdf.salt.contentEquals(wraps[1].kdf.salt))
        throw FcaKeyWrapException("the two key wraps must not share a KDF salt")
}

/**
 * SHA-256 of the header bytes (up to the declared header length) with the
 * `ciphertext_sha256` field (bytes `8..40`) treated as zeros.
 */
fun headerSha256(headerBytes: ByteArray): ByteArray {
    val headerLen = FcaHeader.headerLengthOf(headerBytes)
    return MessageDigest.getInstance("SHA-256").apply {
        // Zeroing this field keeps the hash unchanged by patchCiphertextSha256, which rewrites
        // only bytes 8..40, so it can be taken before the ciphertext hash is known.
        update(headerBytes, 0, FCA_CIPHERTEXT_SHA256_OFFSET)
        update(ByteArray(FCA_CIPHERTEXT_SHA256_LENGTH))
        // Bytes past the declared length are left out: with headerLen 140, the JSON part hashed is
        // 100 bytes.
        update(headerBytes, FCA_HEADER_JSON_OFFSET, headerLen - FCA_HEADER_JSON_OFFSET)
    }.digest()
}

/**
 * A copy of [headerBytes] with the `ciphertext_sha256` field overwritten by
 * [ciphertextSha256]. The patch is an in-place overwrite, so every length is
 * preserved.
 */
fun patchCiphertextSha256(headerBytes: ByteArray, ciphertextSha256: ByteArray): ByteArray {
    if (ciphertextSha256.size != FCA_CIPHERTEXT_SHA256_LENGTH)
        throw FcaHeaderException("ciphertext_sha256 must be 32 bytes")
    // The returned length is unused; the call only makes input that headerLengthOf rejects fail
    // before copying.
    FcaHeader.headerLengthOf(headerBytes)
    val out = headerBytes.copyOf(headerBytes.size)
    ciphertextSha256.copyInto(out, FCA_CIPHERTEXT_SHA256_OFFSET)
    return out
}

/** The `ciphertext_sha256` field of a header (bytes `8..40`). */
fun readCiphertextSha256(headerBytes: ByteArray): ByteArray {
    FcaHeader.headerLengthOf(headerBytes)
    return headerBytes.copyOfRange(FCA_CIPHERTEXT_SHA256_OFFSET, FCA_HEADER_JSON_OFFSET)
}

internal fun writeUInt32BE(out: ByteArray, offset: Int, value: Long) {
    out[offset] = ((value ushr 24) and 0xFF).toByte()
    out[offset + 1] = ((value ushr 16) and 0xFF).toByte()
    out[offset + 2] = ((value ushr 8) and 0xFF).toByte()
    out[offset + 3] = (value and 0xFF).toByte()
}

/**
 * Returned as Long so values from 2^31 up stay positive; bytes 00 00 01 00 read as 256.
 */
internal fun readUInt32BE(bytes: ByteArray, offset: Int): Long =
    ((bytes[offset].toLong() and 0xFF) shl 24) or
            ((bytes[offset + 1].toLong() and 0xFF) shl 16) or
            ((bytes[offset + 2].toLong() and 0xFF) shl 8) or
            (bytes[offset + 3].toLong() and 0xFF)
