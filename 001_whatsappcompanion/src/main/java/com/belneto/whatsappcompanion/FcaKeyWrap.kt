/*
 * Describes one wrapped key: its label, the derivation settings, a nonce and the wrapped bytes.
 * Equality compares both byte arrays by content.
 */
package com.belneto.whatsappcompanion

data class FcaKeyWrap(
    val label: String,
    val kdf: FcaKdfParams,
    val nonce: ByteArray,
    val wrappedKey: ByteArray,
) {
    // Nonce and wrapped key are compared by content, not by reference.
    override fun equals(other: Any?): Boolean =
        other is FcaKeyWrap && label == other.label && kdf == other.kdf &&
            nonce.contentEquals(other.nonce) && wrappedKey.contentEquals(other.wrappedKey)

    /**
     * Uses kdf.hashCode(), which already hashes the salt by content, so equal wraps get equal
     * codes.
     */
    override fun hashCode(): Int =
        ((label.hashCode() * 31 + kdf.hashCode()) * 31 + nonce.contentHashCode()) * 31 +
            wrappedKey.contentHashCode()

    companion object {
        const val LABEL_PASSWORD = "password"
        const val LABEL_RECOVERY_CODE = "recovery_code"
        // Holds both labels, password first and then recovery code.
        val REQUIRED_LABELS = listOf(LABEL_PASSWORD, LABEL_RECOVERY_CODE)
    }
}
