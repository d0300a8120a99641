package com.belneto.whatsappcompanion

/**
 * How the user unlocks an archive with keys they hold: a [Password] or a
 * [RecoveryCode].
 */
sealed interface FcaArchiveCredential {
    /** Secret as chars. */
    data class Password(val secret: CharArray) : FcaArchiveCredential

    /** Recovery code. */
    data class RecoveryCode(val code: String) : FcaArchiveCredential
}
