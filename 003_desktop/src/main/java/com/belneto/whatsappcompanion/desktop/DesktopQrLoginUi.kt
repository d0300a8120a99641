/*
 * Covers the states of a QR login screen. Only Code carries a matrix to draw, plus its expired
 * flag.
 */
package com.belneto.whatsappcompanion.desktop

sealed interface DesktopQrLoginUi {
    data object Loading : DesktopQrLoginUi
    data class Code(val payload: String, val matrix: QrMatrix, val expired: Boolean) : DesktopQrLoginUi
    data object Denied : DesktopQrLoginUi
    data object UsedElsewhere : DesktopQrLoginUi
    data class Error(val message: String) : DesktopQrLoginUi
}
