/*
 * Closed set of five QR status results; only Approved carries data, a DesktopQrApproval.
 */
package com.belneto.whatsappcompanion.desktop

sealed interface DesktopQrStatusResult {
    data object Pending : DesktopQrStatusResult
    data class Approved(val approval: DesktopQrApproval) : DesktopQrStatusResult
    data object Expired : DesktopQrStatusResult
    data object Denied : DesktopQrStatusResult
    data object Consumed : DesktopQrStatusResult
}
