package com.belneto.whatsappcompanion.desktop

import com.sun.jna.platform.win32.Crypt32Util

/** Production Windows protector using DPAPI under the current user with application-specific entropy. */
internal object WindowsDpapiSessionDataProtector : SessionDataProtector {
    /**
     * Only the same Windows user with the same ENTROPY can unprotect; changing ENTROPY makes
     * stored sessions unreadable.
     */
    override fun protect(plain: ByteArray): ByteArray =
        Crypt32Util.cryptProtectData(plain, ENTROPY, 0, "Flore Chat session", null)

    override fun unprotect(cipher: ByteArray): ByteArray =
        Crypt32Util.cryptUnprotectData(cipher, ENTROPY, 0, null)
}
