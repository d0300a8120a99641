/*
 * Declares a pair of byte-array transforms: protect takes plain input and unprotect takes cipher
 * input.
 */
package com.belneto.whatsappcompanion.desktop

interface SessionDataProtector {
    fun protect(plain: ByteArray): ByteArray
    fun unprotect(cipher: ByteArray): ByteArray
}
