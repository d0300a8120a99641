/*
 * Builds the full address of a chat message's media and downloads its bytes with an HTTP GET. A
 * bearer token is attached only when the media URL is relative or shares the configured base URL's
 * origin. mediaAbsoluteUrl and fetchMediaBytes join relative paths the same way, and
 * mediaRequiresAuth makes the same token decision through originOf. Download failures return null
 * instead of throwing.
 */
package com.belneto.whatsappcompanion

import java.net.HttpURLConnection
import java.net.URL

fun ChatMessage.mediaAbsoluteUrl(config: AuthConfig): String? {
    val relative = media?.url ?: return null
    return if (relative.startsWith("http://") || relative.startsWith("https://")) {
        relative
    } else {
        "${config.baseUrl.trimEnd('/')}/${relative.trimStart('/')}"
    }
}

/** Whether [fetchMediaBytes] would attach the bearer token for this message: true for relative URLs and media URLs on the configured base URL's origin, false for other absolute URLs. */
fun ChatMessage.mediaRequiresAuth(config: AuthConfig): Boolean {
    val rawUrl = media?.url ?: return false
    val isAbsolute = rawUrl.startsWith("http://") || rawUrl.startsWith("https://")
    if (!isAbsolute) return true
    val baseOrigin = originOf(config.baseUrl) ?: return false
    val urlOrigin = originOf(rawUrl) ?: return false
    return baseOrigin.equals(urlOrigin, ignoreCase = true)
}

private fun originOf(url: String?): String? {
    val value = url?.trim() ?: return null
    val schemeSep = value.indexOf("://")
    if (schemeSep <= 0) return null
    val scheme = value.substring(0, schemeSep)
    val afterScheme = value.substring(schemeSep + 3)
    val authority = afterScheme.substringBefore('/').substringBefore('?').substringBefore('#')
    if (authority.isBlank()) return null
    return "$scheme://$authority"
}

/**
 * Returns null when the message carries no media URL, and otherwise delegates to the string
 * overload.
 */
fun fetchMediaBytes(config: AuthConfig, message: ChatMessage): ByteArray? {
    val rawUrl = message.media?.url ?: return null
    return fetchMediaBytes(config, rawUrl)
}

fun fetchMediaBytes(config: AuthConfig, rawUrl: String): ByteArray? {
    val isAbsolute = rawUrl.startsWith("http://") || rawUrl.startsWith("https://")
    val url = if (isAbsolute) {
        rawUrl
    } else {
        "${config.baseUrl.trimEnd('/')}/${rawUrl.trimStart('/')}"
    }
    // Never send the bearer token to a foreign absolute media URL; only relative URLs and
    // absolute URLs on the base URL's own origin get it.
    val sendAuth = if (!isAbsolute) {
        true
    } else {
        val baseOrigin = originOf(config.baseUrl)
        val urlOrigin = originOf(rawUrl)
        // If either origin can't be parsed, no token is sent.
        baseOrigin != null && urlOrigin != null && baseOrigin.equals(urlOrigin, ignoreCase = true)
    }
    return try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        if (sendAuth) {
            connection.setRequestProperty("Authorization", "Bearer ${config.apiKey}")
        }
        try {
            val status = connection.responseCode
            // A status outside 2xx gives null without reading the body.
            if (status !in 200..299) {
                null
            } else {
                connection.inputStream.use { it.readBytes() }
            }
        } finally {
            // Runs after the read and also when the status check or the read throws.
            connection.disconnect()
        }
    } catch (error: Exception) {
        // Any exception, such as a malformed URL or a 10-second timeout, becomes null.
        null
    }
}
