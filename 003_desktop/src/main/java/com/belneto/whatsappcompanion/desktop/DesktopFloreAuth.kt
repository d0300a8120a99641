/*
 * Backend sign-in calls for the desktop client: checks on typed Flore IDs and emails, login by ID
 * and password, email OTP request and login, and the Google code exchange. Every request goes
 * through postUnauthenticatedJson, which POSTs a JSON body with no API key and throws on any
 * non-2xx reply. Login replies go through parseAuthSession, which builds an AuthConfig from the
 * returned api_key and the same apiBase the request used. The email flow calls
 * requestEmailLoginOtp first and then loginWithEmailOtp with the code the user received. apiBase
 * defaults to BackendUrlStore.load(BuildConfig.BASE_URL).
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * After trimming, the value must be exactly eight ASCII digits: " 12345678 " passes and "1234567"
 * fails.
 */
internal fun isValidFloreId(value: String): Boolean = value.trim().matches(Regex("^[0-9]{8}$"))

internal fun isValidEmail(value: String): Boolean {
    val trimmed = value.trim()
    val at = trimmed.indexOf('@')
    // The first '@' must be neither the first nor the last character, and no space is allowed:
    // "a@b" passes, while "@b" and "a@" fail.
    return at > 0 && at < trimmed.lastIndex && !trimmed.contains(' ')
}

internal fun loginWithFloreId(
    floreId: String,
    password: String,
    apiBase: String = BackendUrlStore.load(BuildConfig.BASE_URL)
): DesktopFloreAuthSession {
    // The ID is trimmed, but the password is sent exactly as typed.
    val body = JSONObject()
        .put("flore_id", floreId.trim())
        .put("password", password)
        .put("device_type", "desktop")
    return parseAuthSession(postUnauthenticatedJson("/v1/auth/login", body, "flore-login", apiBase), apiBase)
}

internal fun requestEmailLoginOtp(
    email: String,
    apiBase: String = BackendUrlStore.load(BuildConfig.BASE_URL)
) {
    val body = JSONObject()
        .put("email", email.trim())
        .put("purpose", "login")
    // The reply body is ignored; a failure surfaces only as the exception from
    // postUnauthenticatedJson.
    postUnauthenticatedJson("/v1/auth/otp/request", body, "flore-otp", apiBase)
}

internal fun loginWithEmailOtp(
    email: String,
    otpCode: String,
    apiBase: String = BackendUrlStore.load(BuildConfig.BASE_URL)
): DesktopFloreAuthSession {
    // Uses the same login endpoint as ID login, with email and otp_code in place of flore_id and
    // password.
    val body = JSONObject()
        .put("email", email.trim())
        .put("otp_code", otpCode.trim())
        .put("device_type", "desktop")
    return parseAuthSession(postUnauthenticatedJson("/v1/auth/login", body, "flore-email-otp", apiBase), apiBase)
}

/**
 * Exchanges the code from the browser sign-in. The redirect URI and PKCE verifier are the ones of
 * the loopback [session] that received the code; the reply has the same shape as a login.
 */
internal fun completeGoogleSignIn(
    code: String,
    session: GoogleAuthBrowserSession,
    apiBase: String = BackendUrlStore.load(BuildConfig.BASE_URL)
): DesktopGoogleAuthSession {
    val body = JSONObject()
        .put("code", code)
        .put("redirect_uri", session.redirectUri)
        .put("code_verifier", session.verifier)
        .put("device_type", "desktop")
    val signedIn = parseAuthSession(postUnauthenticatedJson("/v1/auth/google", body, "google-login", apiBase), apiBase)
    return DesktopGoogleAuthSession(config = signedIn.config, email = signedIn.email)
}

private fun parseAuthSession(json: JSONObject, apiBase: String): DesktopFloreAuthSession {
    // A missing or blank api_key throws. The email is null when the user object or its email is
    // missing or blank.
    val apiKey = json.optString("api_key").takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("Flore auth response missing api_key")
    val user = json.optJSONObject("user")
    return DesktopFloreAuthSession(
        config = AuthConfig(
            baseUrl = apiBase,
            apiKey = apiKey
        ),
        email = user?.optString("email")?.takeIf { it.isNotBlank() }
    )
}

private fun postUnauthenticatedJson(
    path: String,
    body: JSONObject,
    step: String,
    apiBase: String = BackendUrlStore.load(BuildConfig.BASE_URL)
): JSONObject {
    val url = apiBase.trimEnd('/') + path
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 10_000
        readTimeout = 10_000
        doOutput = true
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Content-Type", "application/json")
    }
    return try {
        conn.outputStream.use { stream ->
            stream.write(body.toString().toByteArray(Charsets.UTF_8))
        }
        val status = conn.responseCode
        // errorStream can be null; raw then becomes empty.
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        val raw = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
        if (status !in 200..299) {
            // The full reply goes to stderr, but the exception carries only the step label and the
            // status.
            System.err.println("[$step] HTTP $status @ $url\n$raw")
            throw IllegalStateException("[$step] HTTP $status")
        }
        // A blank 2xx body gives an empty object, which parseAuthSession rejects because it has no
        // api_key.
        if (raw.isBlank()) JSONObject() else JSONObject(raw)
    } finally {
        // Runs in finally, so the connection is released even when writing, reading or parsing
        // throws.
        conn.disconnect()
    }
}
