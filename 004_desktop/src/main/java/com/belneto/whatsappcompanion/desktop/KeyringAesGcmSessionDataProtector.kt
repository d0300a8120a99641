/*
 * Encrypts session data with AES-GCM under a key held by a SessionEncryptionKeyProvider and
 * decrypts it back. protect loads or creates the key and emits a fresh random nonce followed by
 * the ciphertext and tag; unprotect splits that layout apart and needs the key to exist already.
 */
package com.belneto.whatsappcompanion.desktop

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class KeyringAesGcmSessionDataProtector(
    private val keyProvider: SessionEncryptionKeyProvider,
    private val secureRandom: SecureRandom = SecureRandom()
) : SessionDataProtector {
    override fun protect(plain: ByteArray): ByteArray {
        val key = loadOrCreateKey()
        try {
            val nonce = ByteArray(GCM_NONCE_BYTES).also(secureRandom::nextBytes)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
            // Decryption binds the same KEYRING_AAD, so a mismatch makes doFinal fail the tag
            // check.
            cipher.updateAAD(KEYRING_AAD)
            return nonce + cipher.doFinal(plain)
        } finally {
            // The key array is zeroed even when encryption throws.
            key.fill(0)
        }
    }

    override fun unprotect(cipher: ByteArray): ByteArray {
        check(cipher.size >= 28) { "Encrypted session payload is too short" }
        // Unlike protect, a missing key is an error here rather than a reason to generate one.
        val key = requireNotNull(keyProvider.loadKey()) { "Session encryption key is unavailable" }
        check(key.size == SESSION_KEY_BYTES) { "Session encryption key has an invalid size" }
        try {
            val nonce = cipher.copyOfRange(0, GCM_NONCE_BYTES)
            val payload = cipher.copyOfRange(GCM_NONCE_BYTES, cipher.size)
            val aesGcm = Cipher.getInstance("AES/GCM/NoPadding")
            aesGcm.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
            aesGcm.updateAAD(KEYRING_AAD)
            // doFinal checks the GCM tag and throws on tampered or wrongly keyed data.
            return aesGcm.doFinal(payload)
        } finally {
            key.fill(0)
        }
    }

    private fun loadOrCreateKey(): ByteArray {
        keyProvider.loadKey()?.let { existing ->
            check(existing.size == SESSION_KEY_BYTES) { "Session encryption key has an invalid size" }
            return existing
        }

        // A new key is only returned after the provider has stored it, so a later unprotect can
        // load the same key.
        val newKey = ByteArray(SESSION_KEY_BYTES)
        secureRandom.nextBytes(newKey)

        // If storing fails, another process may have stored a key meanwhile; fall back to it.
        runCatching { keyProvider.storeKey(newKey) }.fold(
            onSuccess = { return newKey },
            onFailure = { error ->
                newKey.fill(0)
                return keyProvider.loadKey() ?: throw error
            }
        )
    }

}
