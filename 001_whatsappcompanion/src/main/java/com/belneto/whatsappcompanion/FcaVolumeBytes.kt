package com.belneto.whatsappcompanion

/**
 * Byte holder isolating a volume's header from its stream.
 * Equality and hash code compare the array contents.
 */
data class FcaVolumeBytes(
    val header: ByteArray,
    val stream: ByteArray,
) {
    /**
     * Builds a new array, header followed by stream, on every access.
     */
    val bytes: ByteArray get() = header + stream
    override fun equals(other: Any?): Boolean =
        other is FcaVolumeBytes && header.contentEquals(other.header) && stream.contentEquals(other.stream)
    /**
     * Hashes contents, consistent with equals.
     */
    override fun hashCode(): Int = header.contentHashCode() * 31 + stream.contentHashCode()
}
