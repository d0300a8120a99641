/*
 * Declares how a session key is loaded and stored, and loadKey may return null.
 */
package com.belneto.whatsappcompanion.desktop

interface SessionEncryptionKeyProvider {
    fun loadKey(): ByteArray?
    fun storeKey(key: ByteArray)
}
