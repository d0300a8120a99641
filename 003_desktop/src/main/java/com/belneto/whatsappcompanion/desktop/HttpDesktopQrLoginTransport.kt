/*
 * Drives desktop QR login over HTTP: start sends a POST with an empty JSON body to open a
 * challenge, status sends a GET for one login id, and each reply is handed to its own parser.
 */
package com.belneto.whatsappcompanion.desktop

import java.net.URLEncoder

import org.json.JSONObject

/**
 * HTTP-backed transport for the desktop QR login: starts a login challenge and polls its status.
 */
class HttpDesktopQrLoginTransport(
    private val baseUrl: String = BackendUrlStore.load(BuildConfig.BASE_URL),
) : DesktopQrLoginTransport {
    override fun start(): DesktopQrChallenge {
        val reply = requestJson(
            baseUrl = baseUrl,
            method = "POST",
            path = "/v1/auth/desktop-qr/start",
            body = JSONObject(),
            tag = "desktop-qr-start",
        )
        return parseDesktopQrChallenge(reply)
    }

    override fun status(loginId: String): DesktopQrStatusResult {
        // Encoding keeps reserved characters in the id, such as a slash, from splitting the path.
        val encodedLoginId = URLEncoder.encode(loginId, "UTF-8")
        val reply = requestJson(
            baseUrl = baseUrl,
            method = "GET",
            path = "/v1/auth/desktop-qr/$encodedLoginId/status",
            body = null,
            tag = "desktop-qr-status",
        )
        return parseDesktopQrStatus(reply)
    }
}
