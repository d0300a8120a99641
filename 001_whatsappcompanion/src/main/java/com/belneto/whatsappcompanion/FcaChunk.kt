package com.belneto.whatsappcompanion

/**
 * One parsed, AEAD-opened chunk.
 *
 * @property index        chunk_index, 0-based.
 * @property isFinal      `is_final` from the frame.
 * @property plaintext    The opened plaintext. For the terminal chunk the
 *                        four trailing `total_chunks` trailer bytes have
 *                        already been split off.
 */
data class FcaChunk(
    val index: Int,
    val isFinal: Boolean,
    val plaintext: ByteArray,
) {
    /**
     * Data classes compare arrays by identity, so equality and hashing use the plaintext contents
     * instead, and hashCode stays consistent with equals.
     */
    override fun equals(other: Any?): Boolean =
        other is FcaChunk && index == other.index && isFinal == other.isFinal &&
            plaintext.contentEquals(other.plaintext)

    override fun hashCode(): Int = (index * 31 + isFinal.hashCode()) * 31 + plaintext.contentHashCode()
}
