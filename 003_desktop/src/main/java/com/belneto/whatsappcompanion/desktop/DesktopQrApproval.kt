/*
 * Holds the API key, base URL and optional email returned when a desktop QR login is approved.
 */
package com.belneto.whatsappcompanion.desktop

data class DesktopQrApproval(
    val apiKey: String,
    val apiBaseUrl: String,
    val email: String?,
)
