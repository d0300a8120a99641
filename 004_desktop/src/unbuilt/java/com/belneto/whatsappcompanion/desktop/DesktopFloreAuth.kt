/*
 * Validates Flore login input and signs in to the companion API, either with a Flore ID and
 * password or with an emailed one-time code. Each call posts JSON through postUnauthenticatedJson,
 * which throws on any non-2xx status. parseAuthSession turns a successful login response into a
 * session whose AuthConfig holds the returned api_key. The email flow requires
 * requestEmailLoginOtp to run first, so the server sends the code that loginWithEmailOtp then
 * submits.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun isValidFloreId(value: String): Boolean {
    val trimmed = value.trim()
    return trimmed.matches(Regex("^[0-9]{8}$"))
}

fun isValidEmail(value: String): Boolean {
    val trimmed = value.trim()
    val at = trimmed.indexOf('@')
    // Requires at least one character before the first '@' and at least one after it, so "a@b"
    // passes while "@b" and "a@" fail. No dot is required, and a second '@' is not rejected.
    return at > 0 && at < trimmed.lastIndex && !trimmed.contains(' ')
}

fun loginWithFloreId(floreId: String, password: String): DesktopFloreAuthSession {
    val body = JSONObject()
        .put("flore_id", floreId.trim())
        .put("password", password)
    val json = postUnauthenticatedJson("/v1/auth/login", body, "flore-login")
    return parseAuthSession(json)
}

fun requestEmailLoginOtp(email: String) {
    val body = JSONObject()
        .put("email", email.trim())
        .put("purpose", "login")
    postUnauthenticatedJson(
        "/v1/auth/otp/request",
        body,
        "flore-otp",
    )
}

fun loginWithEmailOtp(email: String, otpCode: String): DesktopFloreAuthSession {
    val body = JSONObject()
        .put("email", email.trim())
        .put("otp_code", otpCode.trim())
    val json = postUnauthenticatedJson(
        "/v1/auth/login",
        body,
        "flore-email-otp",
    )
    return parseAuthSession(json)
}

private fun parseAuthSession(json: JSONObject): DesktopFloreAuthSession {
    val apiKey = json.optString("api_key")
    // Error statuses have already thrown before this point. A 2xx reply with an empty body parses
    // to an empty object and fails this check.
    if (apiKey.isBlank()) error("Flore auth response missing api_key")
    val user = json.optJSONObject("user")
    val config = AuthConfig(
        serverUrl = "https://api.companion.example",
        apiKey = apiKey,
    )
    return DesktopFloreAuthSession(
        config = config,
        email = user?.optString("email")?.takeIf { it.isNotBlank() },
    )
}

private fun postUnauthenticatedJson(
    path: String,
    body: JSONObject,
    step: String,
): JSONObject {
    val url = "https://api.companion.example".trimEnd('/') + path
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 10_000
        readTimeout = 10_000
        doOutput = true
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Content-Type", "application/json")
    }
    try {
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val status = connection.responseCode
        // On a non-2xx status the error stream is read so that the body can be logged. A null
        // stream yields an empty string.
        val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)
            ?.use(BufferedReader::readText)
            .orEmpty()
        if (status !in 200..299) {
            System.err.println("[$step] HTTP $status @ $url\n$text")
            error("[$step] HTTP $status")
        }
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    } finally {
        connection.disconnect()
    }
}
