package com.belneto.whatsappcompanion.desktop

private const val QR_MAX_VERSION = 10
private const val QR_ECL_FORMAT_BITS_M = 0 // Format bits for ECC level M; the QR spec writes "M" as 00.
private val QR_ECC_CODEWORDS_PER_BLOCK = intArrayOf(10, 16, 26, 18, 24, 16, 18, 22, 22, 26)
private val QR_NUM_ECC_BLOCKS = intArrayOf(1, 1, 1, 2, 2, 4, 4, 4, 5, 5)
private const val PENALTY_N1 = 3
private const val PENALTY_N2 = 3
private const val PENALTY_N3 = 40
private const val PENALTY_N4 = 10

/**
 * Picks the smallest version 1..10 whose byte-mode capacity fits the UTF-8 payload. Version 10
 * holds at most 213 bytes, since 4 + 16 + 8 × 213 ≤ 216 × 8.
 */
internal fun encodeQrMatrix(text: String): QrMatrix {
    val payload = text.toByteArray(Charsets.UTF_8)
    val version = (1..QR_MAX_VERSION).firstOrNull { candidate ->
        val bits = 4 + qrCharCountBits(candidate) + payload.size * 8
        bits <= qrDataCodewords(candidate) * 8
    } ?: error("QR payload needs ${payload.size} bytes; versions 1..$QR_MAX_VERSION hold at most ${qrDataCodewords(QR_MAX_VERSION)} data codewords")
    val data = qrInterleaveBlocks(payload, version)
    // Each version adds 4 modules per side, so version 1 is 21 and version 10 is 57.
    val size = version * 4 + 17
    return QrMatrix(version, size, QrGrid(version).draw(data))
}

/**
 * For version 1, 208 raw modules / 8 gives 26 codewords; minus 10 ECC codewords leaves 16 data
 * codewords.
 */
private fun qrDataCodewords(version: Int): Int =
    qrNumRawDataModules(version) / 8 - QR_ECC_CODEWORDS_PER_BLOCK[version - 1] * QR_NUM_ECC_BLOCKS[version - 1]

/**
 * The byte-mode length field is 8 bits up to version 9 and 16 bits from version 10.
 */
private fun qrCharCountBits(version: Int): Int = if (version <= 9) 8 else 16

/** Number of data modules available once function patterns (and version info) are reserved. */
private fun qrNumRawDataModules(version: Int): Int {
    var result = (16 * version + 128) * version + 64
    if (version >= 2) {
        val numAlign = version / 7 + 2
        result -= (25 * numAlign - 10) * numAlign - 55
        if (version >= 7) result -= 36
    }
    return result
}

/** Build the padded data codeword stream (byte mode, ECC level M). */
private fun qrMakeBits(payload: ByteArray, version: Int): ByteArray {
    val dataCodewords = qrDataCodewords(version)
    val bits = ArrayList<Boolean>()
    bits.appendBits(0b0100, 4)
    bits.appendBits(payload.size, qrCharCountBits(version))
    for (b in payload) bits.appendBits(b.toInt() and 0xFF, 8)
    // Terminator (at most 4 zeros), bit alignment, then alternating pad bytes.
    bits.appendBits(0, minOf(4, dataCodewords * 8 - bits.size))
    bits.appendBits(0, (8 - bits.size % 8) % 8)
    var pad = 0xEC
    while (bits.size < dataCodewords * 8) {
        bits.appendBits(pad, 8)
        pad = if (pad == 0xEC) 0x11 else 0xEC
    }
    val out = ByteArray(dataCodewords)
    var index = 0
    for (byteIndex in 0 until dataCodewords) {
        var value = 0
        repeat(8) {
            value = (value shl 1) or (if (bits[index]) 1 else 0)
            index++
        }
        out[byteIndex] = value.toByte()
    }
    return out
}

/** Split data into blocks, append Reed-Solomon ECC, and interleave (the final codeword stream). */
private fun qrInterleaveBlocks(payload: ByteArray, version: Int): ByteArray {
    val data = qrMakeBits(payload, version)
    val numBlocks = QR_NUM_ECC_BLOCKS[version - 1]
    val blockEccLen = QR_ECC_CODEWORDS_PER_BLOCK[version - 1]
    val rawCodewords = qrNumRawDataModules(version) / 8
    // Short blocks come first, and each later block holds one extra data codeword. For version 8,
    // 242 codewords over 4 blocks gives two blocks of 38 data bytes and two of 39.
    val numShortBlocks = numBlocks - rawCodewords % numBlocks
    val shortBlockLen = rawCodewords / numBlocks

    val dataBlocks = ArrayList<ByteArray>()
    val eccBlocks = ArrayList<ByteArray>()
    val divisor = rsDivisor(blockEccLen)
    var offset = 0
    for (i in 0 until numBlocks) {
        val dataLen = shortBlockLen - blockEccLen + (if (i < numShortBlocks) 0 else 1)
        val block = ByteArray(dataLen) { data[offset++] }
        dataBlocks.add(block)
        eccBlocks.add(rsRemainder(block, divisor))
    }
    val out = ArrayList<Byte>()
    val maxDataLen = dataBlocks.maxOf { it.size }
    // Shorter blocks are skipped past their end, so the long blocks' last data bytes come after
    // every earlier column.
    for (i in 0 until maxDataLen) for (block in dataBlocks) if (i < block.size) out.add(block[i])
    for (i in 0 until blockEccLen) for (block in eccBlocks) out.add(block[i])
    return out.toByteArray()
}

/**
 * Builds the product of (x − α^i) for i in 0 until degree, highest coefficient first, with the
 * leading 1 dropped. The degree must be at least 1.
 */
private fun rsDivisor(degree: Int): IntArray {
    val result = IntArray(degree)
    result[degree - 1] = 1
    var root = 1
    for (i in 0 until degree) {
        for (j in result.indices) {
            result[j] = QrGf256.mul(result[j], root)
            if (j + 1 < result.size) result[j] = result[j] xor result[j + 1]
        }
        root = QrGf256.mul(root, 0x02)
    }
    return result
}

/**
 * Divides data·x^n by the generator; the remainder's divisor.size bytes are the block's ECC
 * codewords.
 */
private fun rsRemainder(data: ByteArray, divisor: IntArray): ByteArray {
    val result = IntArray(divisor.size)
    for (b in data) {
        val factor = (b.toInt() and 0xFF) xor result[0]
        System.arraycopy(result, 1, result, 0, result.size - 1)
        result[result.size - 1] = 0
        for (i in result.indices) result[i] = result[i] xor QrGf256.mul(divisor[i], factor)
    }
    return ByteArray(result.size) { result[it].toByte() }
}

private fun MutableList<Boolean>.appendBits(value: Int, length: Int) {
    // Bits are written most significant first, as the QR bit stream expects.
    for (i in length - 1 downTo 0) add(((value ushr i) and 1) == 1)
}

private fun Int.getBit(index: Int): Boolean = ((this ushr index) and 1) == 1
