package com.belneto.whatsappcompanion

/**
 * AEAD primitive: seals and opens data under a key, nonce and associated data.
 */
interface FcaAead {
    /**
     * Byte lengths of the authentication tag and the nonce this primitive uses.
     */
    val tagLength: Int
    val nonceLength: Int
    fun seal(key: ByteArray, nonce: ByteArray, aad: ByteArray, plaintext: ByteArray): ByteArray
    fun open(key: ByteArray, nonce: ByteArray, aad: ByteArray, ciphertext: ByteArray): ByteArray
}
