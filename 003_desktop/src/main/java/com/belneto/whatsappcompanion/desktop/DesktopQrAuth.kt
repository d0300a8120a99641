/*
 * Parses desktop QR login server replies into challenge and status results, and sends the JSON
 * HTTP requests that produce them. parseDesktopQrChallenge reads a start reply and turns its
 * ISO-8601 expiry into epoch milliseconds. parseDesktopQrStatus maps the status string to a result
 * and requires credentials only for the approved status. requestJson sends an optional JSON body
 * and throws on any non-2xx code. Missing required fields, unknown statuses and HTTP failures all
 * surface as IllegalStateException.
 */
package com.belneto.whatsappcompanion.desktop

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.format.DateTimeParseException
import org.json.JSONObject

/**
 * Used when the start reply omits poll_after_ms.
 */
const val DESKTOP_QR_DEFAULT_POLL_MS: Long = 1_500L

fun parseDesktopQrChallenge(json: JSONObject): DesktopQrChallenge {
    // optString returns an empty string for an absent key, so the isNotBlank check rejects absent
    // and blank values alike.
    val loginId = json.optString("login_id").takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("desktop-qr start response missing login_id")
    val qrPayload = json.optString("qr_payload").takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("desktop-qr start response missing qr_payload")
    val expiresAtIso = json.optString("expires_at").takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("desktop-qr start response missing expires_at")
    val expiresAtEpochMs = try {
        // A parse failure is rewrapped, so callers only need to handle IllegalStateException.
        Instant.parse(expiresAtIso).toEpochMilli()
    } catch (error: DateTimeParseException) {
        throw IllegalStateException(
            "desktop-qr start response has unparseable expires_at: $expiresAtIso",
            error,
        )
    }
    return DesktopQrChallenge(
        loginId = loginId,
        qrPayload = qrPayload,
        expiresAtEpochMillis = expiresAtEpochMs,
        pollAfterMs = json.optLong("poll_after_ms", DESKTOP_QR_DEFAULT_POLL_MS),
    )
}

fun parseDesktopQrStatus(json: JSONObject): DesktopQrStatusResult = when (val status = json.optString("status")) {
    "pending" -> DesktopQrStatusResult.Pending
    "expired" -> DesktopQrStatusResult.Expired
    "denied" -> DesktopQrStatusResult.Denied
    "consumed" -> DesktopQrStatusResult.Consumed
    "approved" -> {
        val apiKey = json.optString("api_key").takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("desktop-qr approved response missing api_key")
        val apiBaseUrl = json.optString("api_base_url").takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("desktop-qr approved response missing api_base_url")
        // An absent user object, a null email and a blank email all produce a null email.
        val email = json.optJSONObject("user")
            ?.takeUnless { it.isNull("email") }
            ?.optString("email")
            ?.takeIf { it.isNotBlank() }
        DesktopQrStatusResult.Approved(
            DesktopQrApproval(apiKey = apiKey, apiBaseUrl = apiBaseUrl, email = email),
        )
    }
    else -> throw IllegalStateException("unexpected desktop-qr status: $status")
}

internal fun requestJson(
    baseUrl: String,
    method: String,
    path: String,
    body: JSONObject?,
    tag: String,
): JSONObject {
    // trimEnd prevents a doubled slash: base "api/" plus path "/start" gives "api/start".
    val url = baseUrl.trimEnd('/') + path
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        // Output is enabled only when a body will be written to outputStream.
        connection.doOutput = body != null
        connection.setRequestProperty("Accept", "application/json")
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Reading responseCode sends the request and blocks until the status arrives, within the
        // 10-second timeouts.
        val code = connection.responseCode
        // errorStream can be null, so the safe calls and orEmpty turn a missing body into an empty
        // string.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val responseBody = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
        if (code !in 200..299) {
            System.err.println("[$tag] HTTP $code @ $url\n$responseBody")
            throw IllegalStateException("[$tag] HTTP $code")
        }
        // An empty success body becomes an empty JSONObject, and malformed JSON throws from the
        // constructor.
        return if (responseBody.isBlank()) JSONObject() else JSONObject(responseBody)
    } finally {
        // Runs on every path, including the non-2xx throw.
        connection.disconnect()
    }
}
