// Stand-in for the app's backend (not the real server): sign-in (ID + password, email code,
// desktop QR, browser sign-in with PKCE), whoami/preferences, logout and key revocation.
package com.belneto.whatsappcompanion.stub

import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

private fun isEmail(value: String): Boolean {
    val at = value.indexOf('@')
    return at > 0 && at < value.lastIndex && !value.contains(' ')
}

private fun StubState.loginResponse(user: User): JSONObject =
    JSONObject().put("api_key", issueKey(user)).put("user", userJson(user))

private fun StubState.userForEmailLogin(email: String, how: String): User =
    userByEmail(email) ?: createUser(email).also {
        log("new user via $how: ${it.email}, flore_id ${it.floreId}, password ${it.password}")
    }

private fun StubState.preferencesJson(user: User): JSONObject = JSONObject()
    .put("reading_language", user.readingLanguage).put("outgoing_language", user.outgoingLanguage)
    .put("ui_language", user.uiLanguage).put("assistant_memory_enabled", user.assistantMemoryEnabled)

fun Router.authRoutes(s: StubState) {
    post("/v1/auth/otp/request", auth = false) { req ->
        val email = req.body.str("email")?.trim()?.lowercase() ?: fail(400, "email_required", "Email is required")
        if (!isEmail(email)) fail(400, "invalid_email", "Invalid email address")
        val code = s.digits(6)
        s.otps[email] = Otp(code, s.nowMillis() + 10 * 60_000L)
        log("email OTP for $email: $code")
        ok(JSONObject().put("ok", true).put("expires_in_seconds", 600))
    }

    post("/v1/auth/login", auth = false) { req ->
        val body = req.body
        val email = body.str("email")?.trim()?.lowercase()
        val user = if (email != null) {
            val code = body.str("otp_code")?.trim() ?: fail(400, "otp_required", "Enter the code from the email")
            val otp = s.otps[email]
            if (otp == null || otp.code != code || otp.expiresAt < s.nowMillis()) {
                fail(401, "invalid_credentials", "Incorrect or expired code")
            }
            s.otps.remove(email)
            s.userForEmailLogin(email, "email code")
        } else {
            val floreId = body.str("flore_id")?.trim() ?: fail(400, "flore_id_required", "Enter your 8-digit ID")
            val found = s.users.values.firstOrNull { it.floreId == floreId }
            if (found == null || found.password != body.optString("password")) {
                fail(401, "invalid_credentials", "Wrong ID or password")
            }
            found
        }
        log("login: ${user.email} (${body.str("device_type") ?: "unknown device"})")
        ok(s.loginResponse(user))
    }

    post("/v1/auth/logout") { req ->
        val key = req.header("Authorization")!!.trim().substring(7).trim()
        s.apiKeys.remove(key)
        log("logout: ${req.me.email}")
        ok(JSONObject().put("ok", true))
    }

    get("/v1/auth/whoami") { req ->
        ok(JSONObject().put("user", s.userJson(req.me)).put("preferences", s.preferencesJson(req.me)))
    }

    put("/v1/auth/preferences") { req ->
        val user = req.me
        req.body.str("reading_language")?.let { user.readingLanguage = it }
        req.body.str("outgoing_language")?.let { user.outgoingLanguage = it }
        req.body.str("ui_language")?.let { user.uiLanguage = it }
        req.body.bool("assistant_memory_enabled")?.let { user.assistantMemoryEnabled = it }
        ok(JSONObject().put("ok", true).put("preferences", s.preferencesJson(user)))
    }

    // ---- desktop QR sign-in: start, poll, and the phone's approval through /stub ----

    post("/v1/auth/desktop-qr/start", auth = false) { _ ->
        val qr = QrLogin("qr_" + s.token(20), s.token(24), s.nowMillis() + 5 * 60_000L)
        s.qrLogins[qr.id] = qr
        log("QR sign-in ${qr.id} waiting; approve with: curl -X POST ${s.baseUrl}/stub/qr/${qr.id}/approve -d '{\"email\":\"you@example.com\"}'")
        ok(JSONObject().put("login_id", qr.id).put("qr_payload", "${s.baseUrl}/qr-login#${qr.id}.${qr.secret}")
            .put("expires_at", iso(qr.expiresAt)).put("poll_after_ms", 1500))
    }

    get("/v1/auth/desktop-qr/{loginId}/status", auth = false) { req ->
        val qr = s.qrLogins[req.param("loginId")] ?: fail(404, "login_not_found", "Unknown QR login")
        if (qr.state == "pending" && qr.expiresAt < s.nowMillis()) qr.state = "expired"
        if (qr.state == "approved") {
            qr.state = "consumed"
            val user = s.users.getValue(qr.userId!!)
            return@get ok(JSONObject().put("status", "approved").put("api_key", s.issueKey(user))
                .put("api_base_url", s.baseUrl).put("user", JSONObject().put("email", user.email)))
        }
        ok(JSONObject().put("status", qr.state).put("expires_at", iso(qr.expiresAt)))
    }

    post("/stub/qr/{loginId}/approve", auth = false) { req ->
        val qr = s.qrLogins[req.param("loginId")] ?: fail(404, "login_not_found", "Unknown QR login")
        if (qr.state != "pending" || qr.expiresAt < s.nowMillis()) fail(409, "not_pending", "QR login is ${qr.state}")
        val user = s.userForEmailLogin(req.body.str("email") ?: "qr.user@example.com", "QR approval")
        qr.state = "approved"
        qr.userId = user.id
        log("QR sign-in ${qr.id} approved for ${user.email}")
        ok(JSONObject().put("ok", true).put("login_id", qr.id).put("email", user.email))
    }

    post("/stub/qr/{loginId}/deny", auth = false) { req ->
        val qr = s.qrLogins[req.param("loginId")] ?: fail(404, "login_not_found", "Unknown QR login")
        if (qr.state != "pending") fail(409, "not_pending", "QR login is ${qr.state}")
        qr.state = "denied"
        log("QR sign-in ${qr.id} denied")
        ok(JSONObject().put("ok", true).put("login_id", qr.id))
    }

    // ---- browser sign-in: the authorize page sends the browser straight back with a code ----

    get("/stub/google/authorize", auth = false) { req ->
        val redirect = req.queryParam("redirect_uri") ?: fail(400, "redirect_uri_required", "redirect_uri is required")
        if (!redirect.startsWith("http://") && !redirect.startsWith("https://")) fail(400, "invalid_redirect_uri", "redirect_uri must be http(s)")
        // Real Google sign-in requires client_id and response_type, checks redirect_uri against
        // the URIs registered for that client and shows its own sign-in page. This stub checks no
        // client, takes any http(s) redirect_uri, and sends the 302 at once. The signed-in account
        // is whatever login_hint names, lowercased, or the fixed default address when no hint is
        // given.
        val email = (req.queryParam("login_hint") ?: "google.user@example.com").trim().lowercase()
        val code = "gc_" + s.token(32)
        s.googleCodes[code] = GoogleCode(code, email, redirect, req.queryParam("code_challenge"), req.queryParam("code_challenge_method"), s.nowMillis() + 5 * 60_000L)
        fun enc(v: String) = URLEncoder.encode(v, UTF_8)
        val location = redirect + (if (redirect.contains('?')) "&" else "?") + "code=" + enc(code) +
            (req.queryParam("state")?.let { "&state=" + enc(it) } ?: "")
        log("browser sign-in for $email: redirecting to $location")
        val html = "<html><body>Signing in as $email&hellip; <a href=\"$location\">continue</a></body></html>"
        Resp(302, html.toByteArray(UTF_8), "text/html; charset=utf-8", mapOf("Location" to location))
    }

    post("/v1/auth/google", auth = false) { req ->
        val body = req.body
        val grant = body.str("code")?.let { s.googleCodes.remove(it) } ?: fail(400, "invalid_code", "Unknown or used code")
        if (grant.expiresAt < s.nowMillis()) fail(400, "invalid_code", "Code expired")
        if (body.str("redirect_uri") != grant.redirectUri) fail(400, "invalid_code", "redirect_uri does not match")
        // RFC 7636 treats a missing code_challenge_method as plain and spells the methods exactly
        // "S256" and "plain". This stub matches the method name without regard to case. When no
        // method is named, it also accepts the SHA-256 form, so a challenge sent in S256 form
        // without naming the method still passes here.
        if (grant.challenge != null) {
            val verifier = body.str("code_verifier") ?: fail(400, "invalid_code", "code_verifier is required")
            val hashed = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(UTF_8)))
            // S256 or plain as named; with no method named, either form is accepted.
            val accepted = when (grant.method?.uppercase()) {
                "S256" -> setOf(hashed)
                "PLAIN" -> setOf(verifier)
                else -> setOf(hashed, verifier)
            }
            if (grant.challenge !in accepted) fail(400, "invalid_code", "code_verifier does not match")
        }
        val user = s.userForEmailLogin(grant.email, "browser sign-in")
        log("browser sign-in completed for ${user.email}")
        ok(s.loginResponse(user))
    }

    post("/stub/users/{email}/revoke", auth = false) { req ->
        val user = s.findUser(req.param("email")) ?: fail(404, "user_not_found", "No such user")
        val keys = s.apiKeys.values.filter { it.userId == user.id && !it.revoked }
        keys.forEach { it.revoked = true }
        log("revoked ${keys.size} key(s) of ${user.email}; their next call gets 401 X-Auth-Revoked")
        ok(JSONObject().put("ok", true).put("revoked_keys", keys.size))
    }
}
