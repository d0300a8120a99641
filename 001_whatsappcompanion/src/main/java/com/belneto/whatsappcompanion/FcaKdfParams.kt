/*
 * Holds the settings for one key derivation: an algorithm name that defaults to argon2id, memory
 * in KiB, iteration and parallelism counts, and the salt bytes.
 */
package com.belneto.whatsappcompanion

data class FcaKdfParams(
    val algorithm: String = "argon2id",
    val memoryKib: Int,
    val iterations: Int,
    val parallelism: Int,
    val salt: ByteArray,
) {
    // Salt is compared by content, not by reference.
    override fun equals(other: Any?): Boolean =
        other is FcaKdfParams && algorithm == other.algorithm &&
            memoryKib == other.memoryKib && iterations == other.iterations &&
            parallelism == other.parallelism && salt.contentEquals(other.salt)

    /**
     * Folds each field in with factor 31 and hashes the salt by content, so instances that are
     * equal also hash equal.
     */
    override fun hashCode(): Int =
        (((algorithm.hashCode() * 31 + memoryKib) * 31 + iterations) * 31 + parallelism) * 31 +
            salt.contentHashCode()
}
