/*
 * Encrypts and authenticates data under a 32-byte key and a 24-byte nonce, and reverses that. Both
 * seal and open first call derive, which checks the sizes and runs hChaCha20 on the key and the
 * nonce's first 16 bytes to get a subkey. They then run the library's ChaCha20-Poly1305 with that
 * subkey, the inner nonce and the aad. The subkey is wiped afterwards.
 */
package com.belneto.whatsappcompanion

import org.bouncycastle.crypto.engines.ChaChaEngine
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.util.Pack

/**
 * XChaCha20-Poly1305 in AEAD mode ([FcaAead]).
 *
 * This composes the two constructions:
 *
 *   1. **HChaCha20** derives a subkey K' = HChaCha20(key, nonce[0..16]).
 *   2. ChaCha20-Poly1305 runs under K' with a fresh nonce. That nonce is the remaining 8
 *      message nonce bytes prefixed with four ZERO bytes.
 */
class FcaXChaCha20Poly1305 : FcaAead {

    override val tagLength: Int = 16
    /**
     * The first 16 nonce bytes feed HChaCha20 and the last 8 fill the inner nonce, so derive
     * rejects any other length.
     */
    override val nonceLength: Int = 24

    override fun seal(key: ByteArray, nonce: ByteArray, aad: ByteArray, plaintext: ByteArray): ByteArray {
        val (subKey, innerNonce) = derive(key, nonce)
        val cipher = ChaCha20Poly1305()
        // The tag length is given in bits (16 * 8 = 128); the aad is covered by the tag but not
        // encrypted.
        cipher.init(true, AEADParameters(KeyParameter(subKey), tagLength * 8, innerNonce, aad))
        // The output is the ciphertext followed by the 16-byte tag, so a 10-byte plaintext gives
        // 26 bytes.
        val out = ByteArray(cipher.getOutputSize(plaintext.size))
        val produced = cipher.processBytes(plaintext, 0, plaintext.size, out, 0)
        cipher.doFinal(out, produced)
        subKey.fill(0)
        return out
    }

    override fun open(key: ByteArray, nonce: ByteArray, aad: ByteArray, ciphertext: ByteArray): ByteArray {
        // Input shorter than a tag cannot be valid, so it is rejected before any key derivation.
        if (ciphertext.size < tagLength) {
            throw FcaStreamException("ciphertext is shorter than the authentication tag")
        }
        val (subKey, innerNonce) = derive(key, nonce)
        val cipher = ChaCha20Poly1305()
        cipher.init(false, AEADParameters(KeyParameter(subKey), tagLength * 8, innerNonce, aad))
        // The buffer is sized from the library's estimate; total below trims it if fewer bytes
        // were written.
        val out = ByteArray(cipher.getOutputSize(ciphertext.size))
        try {
            val produced = cipher.processBytes(ciphertext, 0, ciphertext.size, out, 0)
            val total = produced + cipher.doFinal(out, produced)
            return if (total == out.size) out else out.copyOf(total)
        } catch (e: Exception) {
            throw FcaStreamException("authentication failed: this chunk was altered or is not ours")
        } finally {
            // This runs on success and on failure, so the subkey is zeroed whichever way open
            // exits.
            subKey.fill(0)
        }
    }

    private fun derive(key: ByteArray, nonce: ByteArray): Pair<ByteArray, ByteArray> {
        if (key.size != 32) throw FcaStreamException("key must be 32 bytes, got ${key.size}")
        if (nonce.size != nonceLength) {
            throw FcaStreamException("nonce must be $nonceLength bytes, got ${nonce.size}")
        }
        val subKey = hChaCha20(key, nonce.copyOfRange(0, 16))
        // Bytes 0..3 stay zero and bytes 4..11 take nonce bytes 16..23.
        val innerNonce = ByteArray(12)
        nonce.copyInto(innerNonce, destinationOffset = 4, startIndex = 16, endIndex = 24)
        return subKey to innerNonce
    }

    /** HChaCha20: the ChaCha20 block function without the final addition, words 0..3 and 12..15. */
    private fun hChaCha20(key: ByteArray, nonce16: ByteArray): ByteArray {
        val state = IntArray(16)
        // "expand 32-byte k"
        state[0] = 0x61707865; state[1] = 0x3320646e; state[2] = 0x79622d32; state[3] = 0x6b206574
        for (i in 0 until 8) state[4 + i] = Pack.littleEndianToInt(key, i * 4)
        for (i in 0 until 4) state[12 + i] = Pack.littleEndianToInt(nonce16, i * 4)
        val mixed = IntArray(16)
        // chachaCore adds the input back after the rounds; subtracting it undoes that addition.
        ChaChaEngine.chachaCore(20, state, mixed)
        val out = ByteArray(32)
        // Words 0..3 fill output bytes 0..15 and words 12..15 fill bytes 16..31, each
        // little-endian at offset j * 4.
        intArrayOf(0, 1, 2, 3, 12, 13, 14, 15).forEachIndexed { j, word ->
            Pack.intToLittleEndian(mixed[word] - state[word], out, j * 4)
        }
        state.fill(0)
        mixed.fill(0)
        return out
    }
}
