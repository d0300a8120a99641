/*
 * Encodes a string as a QR symbol in byte mode at error-correction level M, for versions 1 to 10
 * only. encodeQrMatrix picks the smallest version whose capacity fits the UTF-8 bytes. qrMakeBits
 * then builds the padded data codewords, and qrInterleaveBlocks splits them into blocks, adds
 * Reed-Solomon ECC from rsDivisor and rsRemainder over QrGf256, and interleaves the result. QrGrid
 * draws the function patterns, places the codewords, tries all eight masks and keeps the one with
 * the lowest penalty. Version selection, padding and block splitting all use the same capacity
 * arithmetic and the two per-version tables, so those must stay consistent.
 */
package com.belneto.whatsappcompanion.desktop

/**
 * Highest version tried; both tables below have exactly this many entries and are indexed by
 * version − 1.
 */
private const val QR_MAX_VERSION = 10
private const val QR_ECL_FORMAT_BITS_M = 0 // Format bits for ECC level M; the QR spec writes "M" as 00.
/**
 * ECC codewords in each block at level M, for versions 1 to 10; every block of a version has this
 * same count.
 */
private val QR_ECC_CODEWORDS_PER_BLOCK = intArrayOf(10, 16, 26, 18, 24, 16, 18, 22, 22, 26)
/**
 * Number of ECC blocks per version; multiplied by the entry above, it gives how many raw codewords
 * go to ECC.
 */
private val QR_NUM_ECC_BLOCKS = intArrayOf(1, 1, 1, 2, 2, 4, 4, 4, 5, 5)
/**
 * Penalty weights: N1 applies when a run reaches five, N2 to each 2 × 2 block, N3 to each
 * finder-like window, and N4 to each step of dark imbalance.
 */
private const val PENALTY_N1 = 3
private const val PENALTY_N2 = 3
private const val PENALTY_N3 = 40
private const val PENALTY_N4 = 10

internal fun encodeQrMatrix(text: String): QrMatrix {
    val payload = text.toByteArray(Charsets.UTF_8)
    // Takes the smallest version that fits a 4-bit mode, the length field and the payload. Version
    // 1 has 16 data codewords (128 bits), so 4 + 8 + 8n ≤ 128 allows at most 14 bytes.
    val version = (1..QR_MAX_VERSION).firstOrNull { candidate ->
        val bits = 4 + qrCharCountBits(candidate) + payload.size * 8
        bits <= qrDataCodewords(candidate) * 8
    } ?: error("QR payload needs ${payload.size} bytes; versions 1..$QR_MAX_VERSION hold at most ${qrDataCodewords(QR_MAX_VERSION)} data codewords")
    val data = qrInterleaveBlocks(payload, version)
    // 21 modules at version 1 plus 4 per version, so 57 at version 10.
    val size = version * 4 + 17
    return QrMatrix(version, size, QrGrid(version).draw(data))
}

private fun qrDataCodewords(version: Int): Int =
    qrNumRawDataModules(version) / 8 - QR_ECC_CODEWORDS_PER_BLOCK[version - 1] * QR_NUM_ECC_BLOCKS[version - 1]

private fun qrCharCountBits(version: Int): Int = if (version <= 9) 8 else 16

/** Number of data modules available once function patterns (and version info) are reserved. */
private fun qrNumRawDataModules(version: Int): Int {
    // Closed-form count of the modules left for data; version 1 gives (16 + 128) + 64 = 208.
    var result = (16 * version + 128) * version + 64
    if (version >= 2) {
        val numAlign = version / 7 + 2
        // Subtracts the alignment-pattern area for numAlign centres per axis. Version 5 has 2
        // centres, which removes (50 − 10) × 2 − 55 = 25 modules and leaves 1079.
        result -= (25 * numAlign - 10) * numAlign - 55
        // The two 18-module blocks drawn by drawVersion.
        if (version >= 7) result -= 36
    }
    return result
}

/** Build the padded data codeword stream (byte mode, ECC level M). */
private fun qrMakeBits(payload: ByteArray, version: Int): ByteArray {
    val dataCodewords = qrDataCodewords(version)
    val bits = ArrayList<Boolean>()
    // Mode indicator 0100 selects byte mode.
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
    // The bit list is now exactly dataCodewords × 8 long; it is packed most significant bit first.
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
    // The last rawCodewords % numBlocks blocks get one extra data byte. At version 8, 242 raw
    // codewords over 4 blocks gives short blocks of 60, so the data lengths after 22 ECC bytes
    // each are 38, 38, 39 and 39, totalling 154.
    val numShortBlocks = numBlocks - rawCodewords % numBlocks
    val shortBlockLen = rawCodewords / numBlocks

    val dataBlocks = ArrayList<ByteArray>()
    val eccBlocks = ArrayList<ByteArray>()
    val divisor = rsDivisor(blockEccLen)
    var offset = 0
    for (i in 0 until numBlocks) {
        val dataLen = shortBlockLen - blockEccLen + (if (i < numShortBlocks) 0 else 1)
        // offset advances through data, so the blocks take consecutive slices.
        val block = ByteArray(dataLen) { data[offset++] }
        dataBlocks.add(block)
        eccBlocks.add(rsRemainder(block, divisor))
    }
    val out = ArrayList<Byte>()
    val maxDataLen = dataBlocks.maxOf { it.size }
    // Byte i of each block in turn, skipping short blocks at the last index. All ECC blocks are
    // blockEccLen long, so they interleave without gaps.
    for (i in 0 until maxDataLen) for (block in dataBlocks) if (i < block.size) out.add(block[i])
    for (i in 0 until blockEccLen) for (block in eccBlocks) out.add(block[i])
    return out.toByteArray()
}

/**
 * Builds the generator polynomial with coefficients from highest to lowest and the leading 1
 * omitted. Each pass multiplies in one factor, with roots 1, 2, 4 and so on in GF(256).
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
 * Polynomial long division done as a shift register, where result[0] is the highest remaining
 * coefficient. The divisor.size bytes left over are the block's ECC.
 */
private fun rsRemainder(data: ByteArray, divisor: IntArray): ByteArray {
    val result = IntArray(divisor.size)
    for (b in data) {
        // The mask gives 0..255, since Byte is signed and QrGf256.mul works on that range.
        val factor = (b.toInt() and 0xFF) xor result[0]
        System.arraycopy(result, 1, result, 0, result.size - 1)
        result[result.size - 1] = 0
        for (i in result.indices) result[i] = result[i] xor QrGf256.mul(divisor[i], factor)
    }
    return ByteArray(result.size) { result[it].toByte() }
}

private fun MutableList<Boolean>.appendBits(value: Int, length: Int) {
    // Appends the low length bits of value, most significant first; a length of 0 adds nothing.
    for (i in length - 1 downTo 0) add(((value ushr i) and 1) == 1)
}

private fun Int.getBit(index: Int): Boolean = ((this ushr index) and 1) == 1

/**
 * A finished QR symbol of [size] × [size] modules; `matrix[x, y]` is true for a dark module.
 */
class QrMatrix internal constructor(
    val version: Int,
    val size: Int,
    private val modules: Array<BooleanArray>,
) {
    /**
     * Rows are indexed by y and columns by x.
     */
    operator fun get(x: Int, y: Int): Boolean = modules[y][x]
}

/**
 * Lays out one symbol of [version]: the function patterns, the codewords in the two-column zigzag
 * from the bottom right, then whichever of the eight masks scores the lowest penalty, with its
 * format bits (ECC level M).
 */
private class QrGrid(private val version: Int) {
    private val size = version * 4 + 17
    private val modules = Array(size) { BooleanArray(size) }
    /**
     * drawCodewords skips modules marked here, and applyMask never flips them.
     */
    private val isFunction = Array(size) { BooleanArray(size) }

    fun draw(codewords: ByteArray): Array<BooleanArray> {
        // Must come first so that isFunction is complete before any codeword is placed.
        drawFunctionPatterns()
        drawCodewords(codewords)
        var bestMask = 0
        var bestPenalty = Int.MAX_VALUE
        // Each mask is scored with its own format bits in place. The strict < keeps the lower mask
        // number on ties.
        for (mask in 0 until 8) {
            applyMask(mask)
            drawFormatBits(mask)
            val penalty = penaltyScore()
            if (penalty < bestPenalty) {
                bestMask = mask
                bestPenalty = penalty
            }
            // A mask is an XOR, so applying it again undoes it.
            applyMask(mask)
        }
        // The grid is unmasked here, so the winning mask is applied once and the format bits from
        // the last trial are overwritten.
        applyMask(bestMask)
        drawFormatBits(bestMask)
        return modules
    }

    private fun setFunction(x: Int, y: Int, dark: Boolean) {
        modules[y][x] = dark
        isFunction[y][x] = true
    }

    private fun drawFunctionPatterns() {
        // Timing row and column alternate, starting dark at index 0; the finders drawn next
        // overwrite their ends.
        for (i in 0 until size) {
            setFunction(6, i, i % 2 == 0)
            setFunction(i, 6, i % 2 == 0)
        }
        drawFinder(3, 3)
        drawFinder(size - 4, 3)
        drawFinder(3, size - 4)
        val positions = alignmentPositions()
        val last = positions.size - 1
        for (i in positions.indices) {
            for (j in positions.indices) {
                // The three corners that hold finder patterns get no alignment pattern.
                val corner = (i == 0 && j == 0) || (i == 0 && j == last) || (i == last && j == 0)
                if (!corner) drawAlignment(positions[i], positions[j])
            }
        }
        // Reserves the format areas; the real bits are drawn once the mask is chosen.
        drawFormatBits(0)
        drawVersion()
    }

    private fun drawFinder(centerX: Int, centerY: Int) {
        for (dy in -4..4) {
            for (dx in -4..4) {
                val x = centerX + dx
                val y = centerY + dy
                // Rings 0, 1 and 3 are dark, ring 2 is light, and ring 4 is the light separator,
                // which is clipped at the grid edge.
                val distance = maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy))
                if (x in 0 until size && y in 0 until size) setFunction(x, y, distance != 2 && distance != 4)
            }
        }
    }

    private fun drawAlignment(centerX: Int, centerY: Int) {
        for (dy in -2..2) {
            for (dx in -2..2) {
                // Dark centre and outer ring with a light ring at distance 1. Every centre is at
                // least 6 modules from an edge, so no clipping is needed.
                setFunction(centerX + dx, centerY + dy, maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy)) != 1)
            }
        }
    }

    /** Alignment pattern centres along one axis, first 6 and last size − 7, evenly stepped. */
    private fun alignmentPositions(): IntArray {
        if (version == 1) return IntArray(0)
        val count = version / 7 + 2
        // At version 7, count is 3 and the step is (56 + 9 + 5) / 8 × 2 = 16, which gives 6, 22
        // and 38 for size 45.
        val step = (version * 8 + count * 3 + 5) / (count * 4 - 4) * 2
        val result = IntArray(count)
        result[0] = 6
        var position = size - 7
        // Filled from the far end backwards, so any slack falls between the first two positions.
        for (i in count - 1 downTo 1) {
            result[i] = position
            position -= step
        }
        return result
    }

    /** Fifteen format bits (level and mask under a BCH code), drawn twice, plus the dark module. */
    private fun drawFormatBits(mask: Int) {
        // Level bits sit above the 3-bit mask.
        val data = QR_ECL_FORMAT_BITS_M shl 3 or mask
        var remainder = data
        // Ten shift-and-reduce steps leave the 10-bit BCH remainder.
        repeat(10) { remainder = (remainder shl 1) xor ((remainder ushr 9) * 0x537) }
        val bits = (data shl 10 or remainder) xor 0x5412
        // First copy, around the top-left finder; row and column 6 are left to the timing pattern.
        for (i in 0..5) setFunction(8, i, bits.getBit(i))
        setFunction(8, 7, bits.getBit(6))
        setFunction(8, 8, bits.getBit(7))
        setFunction(7, 8, bits.getBit(8))
        for (i in 9 until 15) setFunction(14 - i, 8, bits.getBit(i))
        // Second copy: bits 0 to 7 go along row 8 at the right edge, and bits 8 to 14 down column
        // 8 at the bottom.
        for (i in 0 until 8) setFunction(size - 1 - i, 8, bits.getBit(i))
        for (i in 8 until 15) setFunction(8, size - 15 + i, bits.getBit(i))
        setFunction(8, size - 8, true)
    }

    /** Versions 7 and up carry 18 version bits in two 6 × 3 blocks. */
    private fun drawVersion() {
        if (version < 7) return
        var remainder = version
        // 12-bit BCH remainder appended below the 6-bit version.
        repeat(12) { remainder = (remainder shl 1) xor ((remainder ushr 11) * 0x1F25) }
        val bits = version shl 12 or remainder
        for (i in 0 until 18) {
            val bit = bits.getBit(i)
            // Bit i goes to column size − 11 + i % 3, row i / 3, near the top right, and is
            // mirrored across the diagonal near the bottom left.
            val a = size - 11 + i % 3
            val b = i / 3
            setFunction(a, b, bit)
            setFunction(b, a, bit)
        }
    }

    private fun drawCodewords(data: ByteArray) {
        var bitIndex = 0
        // Column pairs are scanned from right to left; once column 6 is skipped they are (5,4),
        // (3,2) and (1,0).
        var right = size - 1
        while (right >= 1) {
            // The vertical timing column is skipped.
            if (right == 6) right = 5
            for (vertical in 0 until size) {
                for (j in 0 until 2) {
                    val x = right - j
                    // Direction alternates with each pair; the first pair, at the right edge, runs
                    // upward from the bottom.
                    val upward = ((right + 1) and 2) == 0
                    val y = if (upward) size - 1 - vertical else vertical
                    // Bits are placed most significant first within each byte. Modules past the
                    // last bit stay light until masking, for example the 7 left over at version 5
                    // (1079 raw modules, 134 codewords).
                    if (!isFunction[y][x] && bitIndex < data.size * 8) {
                        modules[y][x] = (data[bitIndex ushr 3].toInt() and 0xFF).getBit(7 - (bitIndex and 7))
                        bitIndex++
                    }
                }
            }
            right -= 2
        }
    }

    private fun applyMask(mask: Int) {
        for (y in 0 until size) {
            for (x in 0 until size) {
                val invert = when (mask) {
                    0 -> (x + y) % 2 == 0
                    1 -> y % 2 == 0
                    2 -> x % 3 == 0
                    3 -> (x + y) % 3 == 0
                    4 -> (x / 3 + y / 2) % 2 == 0
                    5 -> x * y % 2 + x * y % 3 == 0
                    6 -> (x * y % 2 + x * y % 3) % 2 == 0
                    else -> ((x + y) % 2 + x * y % 3) % 2 == 0
                }
                // Function modules are never flipped, so applying the same mask twice restores the
                // grid.
                if (invert && !isFunction[y][x]) modules[y][x] = !modules[y][x]
            }
        }
    }

    /**
     * The four penalty rules: runs of five or more, 2 × 2 blocks, finder-like 1:1:3:1:1 runs with
     * four light modules beside them, and the distance of the dark share from one half.
     */
    private fun penaltyScore(): Int {
        var result = 0
        for (line in 0 until size) {
            result += linePenalty { modules[line][it] }
            result += linePenalty { modules[it][line] }
        }
        for (y in 0 until size - 1) {
            for (x in 0 until size - 1) {
                val color = modules[y][x]
                // Every same-coloured 2 × 2 square counts, including overlapping ones.
                if (color == modules[y][x + 1] && color == modules[y + 1][x] && color == modules[y + 1][x + 1]) {
                    result += PENALTY_N2
                }
            }
        }
        val dark = modules.sumOf { row -> row.count { it } }
        val total = size * size
        // Ceiling of |dark × 20 − total × 10| / total, minus 1. At version 1, 265 dark modules of
        // 441 give 890 / 441, rounded up to 3, so k = 2 and 20 points are added; 220 dark gives k
        // = 0.
        val k = (kotlin.math.abs(dark * 20 - total * 10) + total - 1) / total - 1
        result += k * PENALTY_N4
        return result
    }

    private fun linePenalty(module: (Int) -> Boolean): Int {
        var result = 0
        var runColor = module(0)
        var runLength = 1
        for (i in 1 until size) {
            // A run scores 3 when it reaches five modules, then 1 for each module beyond; a run of
            // 7 scores 5.
            if (module(i) == runColor) {
                runLength++
                if (runLength == 5) result += PENALTY_N1 else if (runLength > 5) result++
            } else {
                runColor = module(i)
                runLength = 1
            }
        }
        // Slides an 11-module window along the line and checks both the pattern and its reverse,
        // so light before or after the finder shape each score 40.
        for (start in 0..size - FINDER_LIKE.size) {
            if (FINDER_LIKE.indices.all { module(start + it) == FINDER_LIKE[it] }) result += PENALTY_N3
            if (FINDER_LIKE.indices.all { module(start + it) == FINDER_LIKE[FINDER_LIKE.size - 1 - it] }) {
                result += PENALTY_N3
            }
        }
        return result
    }

    private companion object {
        /** Dark-light-dark×3-light-dark followed by four light modules. */
        val FINDER_LIKE = booleanArrayOf(true, false, true, true, true, false, true, false, false, false, false)
    }
}

/** Arithmetic in GF(2^8) with the QR field polynomial x^8 + x^4 + x^3 + x^2 + 1. */
private object QrGf256 {
    fun mul(x: Int, y: Int): Int {
        var z = 0
        for (i in 7 downTo 0) {
            // Multiplies by shift-and-add from the high bit of y. XORing with 0x11D when bit 8 is
            // set keeps z in 0..255 for inputs in that range.
            z = (z shl 1) xor ((z ushr 7) * 0x11D)
            z = z xor (((y ushr i) and 1) * x)
        }
        return z
    }
}
