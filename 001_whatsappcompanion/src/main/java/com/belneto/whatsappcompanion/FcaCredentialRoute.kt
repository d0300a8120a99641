/*
 * Lists two credential routes; neither constant carries data or behaviour here.
 */
package com.belneto.whatsappcompanion

enum class FcaCredentialRoute {
    PASSWORD,
    RECOVERY_CODE,
}
