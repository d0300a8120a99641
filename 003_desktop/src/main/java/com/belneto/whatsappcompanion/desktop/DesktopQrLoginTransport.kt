/*
 * Starts a login challenge, then reports its status when polled by id.
 */
package com.belneto.whatsappcompanion.desktop

interface DesktopQrLoginTransport {
    fun start(): DesktopQrChallenge
    fun status(loginId: String): DesktopQrStatusResult
}
