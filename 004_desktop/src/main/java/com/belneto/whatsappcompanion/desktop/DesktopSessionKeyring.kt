/*
 * Holds the constants and key decoding for an AES-GCM session encryption key stored as Base64
 * text.
 */
package com.belneto.whatsappcompanion.desktop

import java.util.Base64

internal const val SESSION_KEY_BYTES = 32

/**
 * A 12-byte nonce and a 128-bit tag are the usual AES-GCM sizes.
 */
internal const val GCM_NONCE_BYTES = 12

internal const val GCM_TAG_BITS = 128

// Keychain status code returned when no stored item exists
private const val KEYCHAIN_ITEM_NOT_FOUND = -25300

internal val KEYRING_AAD = "FloreChatDesktop/v2/keyring-aes-gcm".toByteArray(Charsets.UTF_8)

/**
 * Throws if the text is not valid Base64, and throws IllegalStateException unless it decodes to
 * exactly 32 bytes.
 */
internal fun decodeStoredKey(encoded: String): ByteArray {
    val decoded = Base64.getDecoder().decode(encoded)
    check(decoded.size == SESSION_KEY_BYTES) { "Stored session encryption key has an invalid size" }
    return decoded
}

private const val KEYRING_SERVICE = "com.florechat.desktop"

private const val KEYRING_ACCOUNT = "session-encryption-v1"
