package com.belneto.whatsappcompanion

import java.security.SecureRandom

/**
 * Argon2id cost of the wraps this client writes: 64 MiB, 3 passes, 4 lanes. A reader takes the
 * cost from each wrap's own KDF parameters, so these can change without breaking older archives.
 */
private const val FCA_WRAP_MEMORY_KIB = 65_536
private const val FCA_WRAP_ITERATIONS = 3
private const val FCA_WRAP_PARALLELISM = 4

/** Recovery-code symbols: digits and capitals without I, L, O and U, so none reads as another. */
private const val FCA_RECOVERY_CODE_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

private val fcaRandom = SecureRandom()

/** [size] bytes from a [SecureRandom], for data keys, salts and nonces. */
fun fcaRandomBytes(size: Int): ByteArray = ByteArray(size).also { fcaRandom.nextBytes(it) }

/**
 * A fresh recovery code: 24 symbols (120 bits) in six groups of four joined by dashes. The dashes
 * are only for reading; [normalizeFcaRecoveryCode] drops them here and when the code is typed back.
 */
fun newFcaRecoveryCode(): String =
    (1..24).map { FCA_RECOVERY_CODE_ALPHABET[fcaRandom.nextInt(FCA_RECOVERY_CODE_ALPHABET.length)] }
        .chunked(4)
        .joinToString("-") { it.joinToString("") }

/**
 * The two wraps a header carries, in [FcaKeyWrap.REQUIRED_LABELS] order: [dataKey] sealed under the
 * password and under the recovery code, each with its own salt and nonce. The reverse of
 * [openFcaWithPassword] and [openFcaWithRecoveryCode], which derive the same secrets.
 */
fun sealFcaKeyWraps(dataKey: ByteArray, password: CharArray, recoveryCode: String): List<FcaKeyWrap> {
    return listOf(
        sealFcaWrap(FcaKeyWrap.LABEL_PASSWORD, fcaPasswordSecret(password), dataKey),
        sealFcaWrap(FcaKeyWrap.LABEL_RECOVERY_CODE, fcaRecoveryCodeSecret(recoveryCode), dataKey),
    )
}

/** Seals [dataKey] under the Argon2id key of [secret]; the label is the associated data. */
private fun sealFcaWrap(label: String, secret: ByteArray, dataKey: ByteArray): FcaKeyWrap {
    val kdf = FcaKdfParams(
        algorithm = FCA_KDF_NAME,
        memoryKib = FCA_WRAP_MEMORY_KIB,
        iterations = FCA_WRAP_ITERATIONS,
        parallelism = FCA_WRAP_PARALLELISM,
        salt = fcaRandomBytes(16),
    )
    val kek = deriveFcaWrapKey(secret, kdf)
    try {
        val aead = FcaXChaCha20Poly1305()
        val nonce = fcaRandomBytes(aead.nonceLength)
        return FcaKeyWrap(label, kdf, nonce, aead.seal(kek, nonce, label.toByteArray(Charsets.US_ASCII), dataKey))
    } finally {
        kek.fill(0)
        secret.fill(0)
    }
}
