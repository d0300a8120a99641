/*
 * Keeps the session key as a generic password in the macOS keychain through the Security framework
 * via JNA, storing it Base64-encoded under fixed service and account names. loadKey returns null
 * only when no such item exists and throws on any other non-zero status.
 */
package com.belneto.whatsappcompanion.desktop

import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.util.Base64

object MacOsKeychainSessionKeyProvider : SessionEncryptionKeyProvider {
    private const val ERR_SEC_ITEM_NOT_FOUND = -25300
    /**
     * Loaded on first use, so the native library is only opened when this provider is called.
     */
    private val security by lazy {
        Native.load("Security", MacOsSecurityLibrary::class.java)
    }

    override fun loadKey(): ByteArray? {
        val service = "com.florechat.desktop".toByteArray(Charsets.UTF_8)
        val account = "session-encryption-v1".toByteArray(Charsets.UTF_8)
        val passwordLength = IntByReference()
        val passwordData = PointerByReference()

        val status = security.SecKeychainFindGenericPassword(
            null, service.size, service, account.size, account,
            passwordLength, passwordData, null
        )
        if (status == ERR_SEC_ITEM_NOT_FOUND) return null
        check(status == 0) { "Keychain lookup failed with OSStatus $status" }

        val pointer = checkNotNull(passwordData.value) { "Keychain returned an empty password pointer" }
        try {
            val encoded = pointer.getByteArray(0, passwordLength.value).toString(Charsets.UTF_8)
            return decodeStoredKey(encoded)
        } finally {
            // The password buffer is allocated by the keychain and is released here even if
            // decoding fails.
            security.SecKeychainItemFreeContent(null, pointer)
        }
    }

    override fun storeKey(key: ByteArray) {
        check(key.size == SESSION_KEY_BYTES)
        val service = "com.florechat.desktop".toByteArray(Charsets.UTF_8)
        val account = "session-encryption-v1".toByteArray(Charsets.UTF_8)
        val encoded = Base64.getEncoder().encode(key)
        try {
            val status = security.SecKeychainAddGenericPassword(
                null, service.size, service, account.size, account,
                encoded.size, encoded, null
            )
            // Adding fails with a non-zero status if the item already exists, which makes
            // loadOrCreateKey fall back to the stored key.
            check(status == 0) { "Keychain store failed with OSStatus $status" }
        } finally {
            encoded.fill(0)
        }
    }
}
