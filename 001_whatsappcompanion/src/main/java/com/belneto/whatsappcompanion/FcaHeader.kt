/*
 * Builds and reads the front of a `.fca` container: the magic "FCA1", a big-endian u32 JSON
 * length, a 32-byte slot for the ciphertext SHA-256, then UTF-8 JSON metadata starting at offset
 * 40. `encode` writes this prefix with the hash slot left zero, and `patchCiphertextSha256` stamps
 * the digest into it later. `headerSha256` hashes the header as if the slot were zero, so its
 * result is the same before and after patching. `decode` runs `headerLengthOf` (magic, length cap,
 * truncation) before any JSON is parsed, then refuses unknown top-level keys and builds an
 * `FcaHeader`. Every construction, decoded or not, runs the key-wrap checks in `init`, and binary
 * fields travel as lowercase hex strings.
 */
package com.belneto.whatsappcompanion

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * The decoded plaintext header of a `.fca` file.
 *
 * The declared JSON length is capped before the JSON is parsed, and fields
 * outside [ALLOWED_KEYS] are refused.
 */
data class FcaHeader(
    val formatVersion: Int = FCA_FORMAT_VERSION,
    val keyWraps: List<FcaKeyWrap>,
    val aead: String = "xchacha20poly1305",
    val baseNonce: ByteArray,
    val includes: FcaIncludes,
    val volume: FcaVolumeRef,
    val createdAtMillis: Long
) {
    /**
     * Runs for decoded headers too, so a label or salt problem in a file surfaces as
     * FcaKeyWrapException rather than FcaHeaderException.
     */
    init {
        assertFcaKeyWrapsAreWellFormed(keyWraps)
    }

    /**
     * The wrap carrying [label], or throws [FcaKeyWrapException].
     */
    fun wrapFor(label: String): FcaKeyWrap =
        keyWraps.firstOrNull { it.label == label }
            ?: throw FcaKeyWrapException("this archive has no `$label` wrap")

    // Arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean =
        other is FcaHeader &&
            formatVersion == other.formatVersion &&
            keyWraps == other.keyWraps &&
            aead == other.aead &&
            baseNonce.contentEquals(other.baseNonce) &&
            includes == other.includes &&
            volume == other.volume &&
            createdAtMillis == other.createdAtMillis

    /**
     * Uses contentHashCode for baseNonce to stay consistent with equals, so two headers with equal
     * nonce bytes hash alike.
     */
    override fun hashCode(): Int {
        var result = formatVersion
        result = 31 * result + keyWraps.hashCode()
        result = 31 * result + aead.hashCode()
        result = 31 * result + baseNonce.contentHashCode()
        result = 31 * result + includes.hashCode()
        result = 31 * result + volume.hashCode()
        result = 31 * result + createdAtMillis.hashCode()
        return result
    }

    /** The exact bytes written at the front of the file. */
    fun encode(): ByteArray {
        // The cap is checked on UTF-8 bytes, not characters, and is the same cap decode enforces,
        // so any header encode emits passes decode's length check.
        val json = toJson().toString().toByteArray(Charsets.UTF_8)
        if (json.size > FCA_MAX_HEADER_JSON_BYTES) {
            throw FcaHeaderException("header JSON is ${json.size} bytes, over the cap")
        }
        // A 300-byte JSON gives a 340-byte array: 40 bytes of prefix followed by the JSON.
        val out = ByteArray(FCA_HEADER_JSON_OFFSET + json.size)
        MAGIC.toByteArray(Charsets.US_ASCII).copyInto(out, 0)
        // json.size is at most 1 MiB here, so it always fits the u32 field.
        writeUInt32BE(out, FCA_HEADER_LENGTH_OFFSET, json.size.toLong())
        // bytes [8, 40) are left zero here
        json.copyInto(out, FCA_HEADER_JSON_OFFSET)
        return out
    }

    /**
     * Binary fields are written as hex, and the wrap list keeps its order because the init check
     * compares labels by position.
     */
    private fun toJson(): JSONObject = JSONObject().apply {
        put(KEY_FORMAT_VERSION, formatVersion)
        put(
            KEY_KEY_WRAPS,
            JSONArray().apply {
                keyWraps.forEach { wrap ->
                    put(
                        JSONObject()
                            .put(KEY_WRAP_LABEL, wrap.label)
                            .put(
                                KEY_KDF,
                                JSONObject()
                                    .put(KEY_KDF_ALG, wrap.kdf.algorithm)
                                    .put(KEY_KDF_M, wrap.kdf.memoryKib)
                                    .put(KEY_KDF_T, wrap.kdf.iterations)
                                    .put(KEY_KDF_P, wrap.kdf.parallelism)
                                    .put(KEY_KDF_SALT, wrap.kdf.salt.toHex())
                            )
                            .put(KEY_WRAP_NONCE, wrap.nonce.toHex())
                            .put(KEY_WRAPPED_KEY, wrap.wrappedKey.toHex())
                    )
                }
            }
        )
        put(KEY_AEAD, aead)
        put(KEY_BASE_NONCE, baseNonce.toHex())
        put(
            KEY_INCLUDES,
            JSONObject()
                .put(KEY_INCLUDES_TEXT, includes.text)
                .put(KEY_INCLUDES_MEDIA, includes.media)
                .put(KEY_INCLUDES_FILES, includes.files)
        )
        put(
            KEY_VOLUME,
            JSONObject()
                .put(KEY_VOLUME_INDEX, volume.index)
                .put(KEY_VOLUME_TOTAL, volume.total)
                .put(KEY_VOLUME_ARCHIVE_ID, volume.archiveId)
        )
        // Written as a string, which decode reads back with parseFcaTimestamp.
        put(KEY_CREATED_AT, formatFcaTimestamp(createdAtMillis))
    }

    /**
     * The key names are shared by toJson and decode, so both sides of the format stay in step.
     */
    companion object {
        private const val MAGIC = "FCA1"

        const val KEY_FORMAT_VERSION = "format_version"
        const val KEY_KEY_WRAPS = "key_wraps"
        const val KEY_WRAP_LABEL = "label"
        const val KEY_WRAP_NONCE = "nonce"
        const val KEY_WRAPPED_KEY = "wrapped_key"
        const val KEY_KDF = "kdf"
        const val KEY_KDF_ALG = "alg"
        const val KEY_KDF_M = "m"
        const val KEY_KDF_T = "t"
        const val KEY_KDF_P = "p"
        const val KEY_KDF_SALT = "salt"
        const val KEY_AEAD = "aead"
        const val KEY_BASE_NONCE = "base_nonce"
        const val KEY_INCLUDES = "includes"
        const val KEY_INCLUDES_TEXT = "text"
        const val KEY_INCLUDES_MEDIA = "media"
        const val KEY_INCLUDES_FILES = "files"
        const val KEY_VOLUME = "volume"
        const val KEY_VOLUME_INDEX = "index"
        const val KEY_VOLUME_TOTAL = "total"
        const val KEY_VOLUME_ARCHIVE_ID = "archive_id"
        const val KEY_CREATED_AT = "created_at"

        /** The whitelist applied to a decoded header before its fields are
         *  trusted; an unknown top-level field is refused. */
        val ALLOWED_KEYS = setOf(
            KEY_FORMAT_VERSION,
            KEY_KEY_WRAPS,
            KEY_AEAD,
            KEY_BASE_NONCE,
            KEY_INCLUDES,
            KEY_VOLUME,
            KEY_CREATED_AT
        )

        /**
         * The byte length of the header (prefix + JSON) at the front of
         * [bytes]. Throws on a bad magic, a truncated prefix or header, or an
         * oversized declared length.
         */
        fun headerLengthOf(bytes: ByteArray): Int {
            // requireMagic also guarantees at least 40 bytes, so the length read at offset 4 stays
            // in range.
            requireMagic(bytes)
            // Read as a Long so a value with the top bit set stays positive; 0xFFFFFFFF reads as
            // 4294967295, which is over the 1048576 cap and is refused before toInt.
            val jsonLength = readUInt32BE(bytes, FCA_HEADER_LENGTH_OFFSET)
            if (jsonLength > FCA_MAX_HEADER_JSON_BYTES) {
                throw FcaHeaderException("declared header JSON length $jsonLength is over the cap")
            }
            // toInt is exact because the cap is 2^20; a length of 300 gives a total of 340.
            val total = FCA_HEADER_JSON_OFFSET + jsonLength.toInt()
            // Extra bytes after the header (the rest of the file) are allowed; only a short array
            // is refused.
            if (bytes.size < total) {
                throw FcaHeaderException("truncated header: need $total bytes, have ${bytes.size}")
            }
            return total
        }

        fun decode(bytes: ByteArray): FcaHeader {
            val total = headerLengthOf(bytes)
            val json = try {
                // Only bytes [40, total) are decoded, so whatever follows the header is ignored.
                JSONObject(String(bytes, FCA_HEADER_JSON_OFFSET, total - FCA_HEADER_JSON_OFFSET, Charsets.UTF_8))
            } catch (e: Exception) {
                throw FcaHeaderException("header JSON is not valid JSON")
            }

            // Only top-level keys are compared with ALLOWED_KEYS; the names are sorted so the
            // message is deterministic.
            val unknown = json.keys().asSequence().toSet() - ALLOWED_KEYS
            if (unknown.isNotEmpty()) {
                throw FcaHeaderException("plaintext header carries fields outside the whitelist: ${unknown.sorted()}")
            }

            val includesJson = json.optJSONObject(KEY_INCLUDES)
                ?: throw FcaHeaderException("header has no `$KEY_INCLUDES`")
            val volumeJson = json.optJSONObject(KEY_VOLUME)
                ?: throw FcaHeaderException("header has no `$KEY_VOLUME`")

            // A missing or non-integer value falls back to -1 and is refused; any value from 0 up
            // to FCA_FORMAT_VERSION passes.
            val formatVersion = json.optInt(KEY_FORMAT_VERSION, -1)
            if (formatVersion < 0) throw FcaHeaderException("header has no `$KEY_FORMAT_VERSION`")
            if (formatVersion > FCA_FORMAT_VERSION) {
                throw FcaHeaderException(
                    "header `$KEY_FORMAT_VERSION` $formatVersion is newer than supported version $FCA_FORMAT_VERSION"
                )
            }

            val wraps = parseKeyWraps(json.optJSONArray(KEY_KEY_WRAPS))
            // A missing aead becomes an empty string and is passed on as it stands.
            val aead = json.optString(KEY_AEAD, "")
            // An odd-length or non-hex value throws FcaHeaderException naming the field.
            val baseNonce = json.optString(KEY_BASE_NONCE, "").fromHex(KEY_BASE_NONCE)

            // Each missing flag defaults to true.
            val includes = FcaIncludes(
                text = includesJson.optBoolean(KEY_INCLUDES_TEXT, true),
                media = includesJson.optBoolean(KEY_INCLUDES_MEDIA, true),
                files = includesJson.optBoolean(KEY_INCLUDES_FILES, true)
            )

            // index and total must each be greater than zero, and an empty or missing archive_id
            // is refused.
            val volume = FcaVolumeRef(
                index = volumeJson.requiredPositiveInt(KEY_VOLUME_INDEX),
                total = volumeJson.requiredPositiveInt(KEY_VOLUME_TOTAL),
                archiveId = volumeJson.optString(KEY_VOLUME_ARCHIVE_ID, "")
                    .ifEmpty { throw FcaHeaderException("header has no `$KEY_VOLUME_ARCHIVE_ID`") }
            )

            // The constructor's init then checks the wrap labels and salts.
            return FcaHeader(
                formatVersion = formatVersion,
                keyWraps = wraps,
                aead = aead,
                baseNonce = baseNonce,
                includes = includes,
                volume = volume,
                createdAtMillis = parseFcaTimestamp(json.optString(KEY_CREATED_AT, ""))
            )
        }

        /**
         * Wraps keep their array order; a missing label or alg becomes an empty string, and an
         * empty label then fails the label check in init.
         */
        private fun parseKeyWraps(array: JSONArray?): List<FcaKeyWrap> {
            if (array == null) throw FcaHeaderException("header has no `$KEY_KEY_WRAPS`")
            return (0 until array.length()).map { i ->
                val obj = array.optJSONObject(i)
                    ?: throw FcaHeaderException("`$KEY_KEY_WRAPS`[$i] is not an object")
                val kdf = obj.optJSONObject(KEY_KDF)
                    ?: throw FcaHeaderException("`$KEY_KEY_WRAPS`[$i] has no `$KEY_KDF`")
                FcaKeyWrap(
                    label = obj.optString(KEY_WRAP_LABEL, ""),
                    kdf = FcaKdfParams(
                        algorithm = kdf.optString(KEY_KDF_ALG, ""),
                        memoryKib = kdf.requiredPositiveInt(KEY_KDF_M),
                        iterations = kdf.requiredPositiveInt(KEY_KDF_T),
                        parallelism = kdf.requiredPositiveInt(KEY_KDF_P),
                        salt = kdf.optString(KEY_KDF_SALT, "").fromHex(KEY_KDF_SALT)
                    ),
                    nonce = obj.optString(KEY_WRAP_NONCE, "").fromHex(KEY_WRAP_NONCE),
                    wrappedKey = obj.optString(KEY_WRAPPED_KEY, "").fromHex(KEY_WRAPPED_KEY)
                )
            }
        }

        private fun requireMagic(bytes: ByteArray) {
            // Needs the full 40-byte prefix, not just 4 magic bytes, so the length and hash slot
            // that follow can be read.
            if (bytes.size < FCA_HEADER_JSON_OFFSET) {
                throw FcaHeaderException("not a .fca file: only ${bytes.size} bytes")
            }
            val magic = String(bytes, 0, FCA_MAGIC_LENGTH, Charsets.US_ASCII)
            if (magic != MAGIC) throw FcaHeaderException("not a .fca file: magic is `$magic`")
        }
    }
}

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
/**
 * 4 magic + 4 length + 32 hash gives 40.
 */
const val FCA_HEADER_JSON_OFFSET =
    FCA_CIPHERTEXT_SHA256_OFFSET + FCA_CIPHERTEXT_SHA256_LENGTH   // 40

/** Upper bound on the size of the JSON metadata section. */
const val FCA_MAX_HEADER_JSON_BYTES = 1 shl 20

/** The AEAD cipher name. */
const val FCA_AEAD_NAME = "xchacha20poly1305"

/** The KDF name. */
const val FCA_KDF_NAME = "argon2id"

/**
 * Lowercase digits: toHex emits lowercase, and fromHex lowercases its input so uppercase hex is
 * also accepted.
 */
private const val HEX_DIGITS = "0123456789abcdef"

fun ByteArray.toHex(): String = buildString(size * 2) {
    for (byte in this@toHex) {
        // Masking undoes sign extension: byte 0xAB is -85 as a Byte, becomes 171, and is written
        // as "ab".
        val value = byte.toInt() and 0xFF
        append(HEX_DIGITS[value ushr 4]).append(HEX_DIGITS[value and 0x0F])
    }
}

/**
 * "0aF3" becomes [0x0a, 0xf3]: '0' and 'a' give 0 and 10, then 'f' and '3' give 15 and 3, which
 * combine to 243.
 */
fun String.fromHex(fieldName: String): ByteArray {
    // An odd length throws before any array is allocated.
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
    // The -1 fallback means a missing key, like an explicit 0 or a negative value, is refused.
    val value = optInt(key, -1)
    if (value <= 0) throw FcaHeaderException("`$key` must be a positive integer")
    return value
}

/** The key wraps must carry exactly [FcaKeyWrap.REQUIRED_LABELS], in that
 * order, and the first two must not share a KDF salt. */
fun assertFcaKeyWrapsAreWellFormed(wraps: List<FcaKeyWrap>) {
    // List equality checks count, content and order, so the right labels in swapped order are
    // refused.
    if (wraps.map { it.label } != FcaKeyWrap.REQUIRED_LABELS)
        throw FcaKeyWrapException(
            "key_wraps must be exactly ${FcaKeyWrap.REQUIRED_LABELS} in that order, got ${wraps.map { it.label }}",
        )
    // Runs only after the label check passes, and compares the salts of the first two wraps by
    // content.
    if (wraps[0].kdf.salt.contentEquals(wraps[1].kdf.salt))
        throw FcaKeyWrapException("the two key wraps must not share a KDF salt")
}

/**
 * SHA-256 of the header bytes (up to the declared header length) with the
 * `ciphertext_sha256` field (bytes `8..40`) treated as zeros.
 */
fun headerSha256(headerBytes: ByteArray): ByteArray {
    // Validates the magic and length and bounds the hash to the declared header; later bytes are
    // not hashed.
    val headerLen = FcaHeader.headerLengthOf(headerBytes)
    return MessageDigest.getInstance("SHA-256").apply {
        update(headerBytes, 0, FCA_CIPHERTEXT_SHA256_OFFSET)
        // Feeds 32 zero bytes in place of the stored hash, so patching the slot does not change
        // this digest.
        update(ByteArray(FCA_CIPHERTEXT_SHA256_LENGTH))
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
    // Called only for its checks; its return value is discarded.
    FcaHeader.headerLengthOf(headerBytes)
    // Copies the whole input, trailing bytes included, so the caller's array is not modified.
    val out = headerBytes.copyOf(headerBytes.size)
    ciphertextSha256.copyInto(out, FCA_CIPHERTEXT_SHA256_OFFSET)
    return out
}

/** The `ciphertext_sha256` field of a header (bytes `8..40`). */
fun readCiphertextSha256(headerBytes: ByteArray): ByteArray {
    // Called only for its checks, so a malformed header throws instead of returning a slice.
    FcaHeader.headerLengthOf(headerBytes)
    // Returns bytes 8 through 39, a fresh 32-byte array.
    return headerBytes.copyOfRange(FCA_CIPHERTEXT_SHA256_OFFSET, FCA_HEADER_JSON_OFFSET)
}

/**
 * Big-endian order: 300 is written as 00 00 01 2C.
 */
internal fun writeUInt32BE(out: ByteArray, offset: Int, value: Long) {
    out[offset] = ((value ushr 24) and 0xFF).toByte()
    out[offset + 1] = ((value ushr 16) and 0xFF).toByte()
    out[offset + 2] = ((value ushr 8) and 0xFF).toByte()
    out[offset + 3] = (value and 0xFF).toByte()
}

/**
 * Each byte is masked before shifting so negative Byte values don't sign-extend; the result lies
 * in 0..4294967295.
 */
internal fun readUInt32BE(bytes: ByteArray, offset: Int): Long =
    ((bytes[offset].toLong() and 0xFF) shl 24) or
            ((bytes[offset + 1].toLong() and 0xFF) shl 16) or
            ((bytes[offset + 2].toLong() and 0xFF) shl 8) or
            (bytes[offset + 3].toLong() and 0xFF)
