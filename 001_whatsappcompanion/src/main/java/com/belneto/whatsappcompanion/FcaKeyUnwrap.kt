package com.belneto.whatsappcompanion

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * The key-encryption key of one wrap: Argon2id over [secret] with the wrap's KDF parameters.
 * The wrap's label is the associated data of the sealed data key.
 */
internal fun deriveFcaWrapKey(secret: ByteArray, kdf: FcaKdfParams): ByteArray {
    if (kdf.algorithm != FCA_KDF_NAME) throw FcaKeyWrapException("unsupported KDF ${kdf.algorithm}")
    val generator = Argon2BytesGenerator()
    generator.init(
        Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withMemoryAsKB(kdf.memoryKib)
            .withIterations(kdf.iterations)
            .withParallelism(kdf.parallelism)
            .withSalt(kdf.salt)
            .build(),
    )
    val out = ByteArray(32)
    generator.generateBytes(secret, out)
    return out
}

private fun openFcaWrap(header: FcaHeader, label: String, secret: ByteArray): ByteArray {
    val wrap = header.keyWraps.firstOrNull { it.label == label }
        ?: throw FcaKeyWrapException("the archive has no $label key wrap")
    val kek = deriveFcaWrapKey(secret, wrap.kdf)
    try {
        return FcaXChaCha20Poly1305().open(kek, wrap.nonce, label.toByteArray(Charsets.US_ASCII), wrap.wrappedKey)
    } catch (_: FcaStreamException) {
        throw FcaKeyWrapException("wrong $label")
    } finally {
        kek.fill(0)
        secret.fill(0)
    }
}

/** Recovery codes are compared without spaces or dashes and in upper case. */
internal fun normalizeFcaRecoveryCode(code: String): String =
    code.filter { it.isLetterOrDigit() }.uppercase()

/** The password's UTF-8 bytes, the secret its wrap's key is derived from. */
internal fun fcaPasswordSecret(password: CharArray): ByteArray {
    val encoded = Charsets.UTF_8.encode(java.nio.CharBuffer.wrap(password))
    return ByteArray(encoded.remaining()).also { encoded.get(it) }
}

/** The normalised recovery code's bytes, the secret its wrap's key is derived from. */
internal fun fcaRecoveryCodeSecret(code: String): ByteArray = normalizeFcaRecoveryCode(code).toByteArray(Charsets.UTF_8)

/** The archive's data key, unwrapped with the password. */
fun openFcaWithPassword(header: FcaHeader, password: CharArray): ByteArray =
    openFcaWrap(header, FcaKeyWrap.LABEL_PASSWORD, fcaPasswordSecret(password))

/** The archive's data key, unwrapped with the recovery code. */
fun openFcaWithRecoveryCode(header: FcaHeader, code: String): ByteArray =
    openFcaWrap(header, FcaKeyWrap.LABEL_RECOVERY_CODE, fcaRecoveryCodeSecret(code))
