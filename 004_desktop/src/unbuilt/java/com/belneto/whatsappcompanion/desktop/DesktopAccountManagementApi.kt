/*
 * Talks to the account-session endpoints to drive a Telegram login and to remove a connection.
 * requestTelegramLogin posts one step and returns a request ID; pollTelegramLogin reads that
 * request's progress by the same ID, and the phone code hash it reports feeds the Code step.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.SharedHttp
import com.belneto.whatsappcompanion.optionalString
import java.net.URLEncoder
import org.json.JSONObject

fun requestTelegramLogin(
    config: AuthConfig,
    sessionId: String,
    step: TelegramLoginStep,
    phoneNumber: String? = null,
    phoneCodeHash: String? = null,
    code: String? = null,
    password: String? = null,
): String {
    require(step != TelegramLoginStep.Invalid) { "Invalid Telegram login step." }
    val body = JSONObject()
    // Each step sends only its own fields, and requireNotNull throws IllegalArgumentException when
    // a field the step needs is null.
    when (step) {
        TelegramLoginStep.Phone -> body.put("phone_number", requireNotNull(phoneNumber))
        TelegramLoginStep.Code -> {
            body.put("phone_number", requireNotNull(phoneNumber))
            body.put("phone_code_hash", requireNotNull(phoneCodeHash))
            body.put("code", requireNotNull(code))
        }

        TelegramLoginStep.Password -> body.put("password", requireNotNull(password))
        TelegramLoginStep.Invalid -> error("Invalid Telegram login step.")
    }
    val response = SharedHttp.postJson(
        config,
        "${accountSessionPath(sessionId)}/telegram-login",
        body.toString(),
    )
    // The caller passes this ID to pollTelegramLogin.
    return response.optionalString("request_id")
        ?: throw IllegalStateException("Telegram login request ID is missing.")
}

fun pollTelegramLogin(
    config: AuthConfig,
    sessionId: String,
    requestId: String,
): TelegramLoginPollResult {
    val encodedRequestId = URLEncoder.encode(requestId, "UTF-8")
    val response = SharedHttp.getJsonAllowingNotFound(
        config,
        "${accountSessionPath(sessionId)}/telegram-login/$encodedRequestId",
    )
    // Fields are read from the top level first, then from the nested challenge object; for
    // example, a reply with no status anywhere yields "failed".
    val challenge = response.optJSONObject("challenge")
    return TelegramLoginPollResult(
        status = response.optionalString("status")
            ?: challenge?.optionalString("status")
            ?: "failed",
        phoneCodeHash = response.optionalString("phone_code_hash")
            ?: challenge?.optionalString("phoneCodeHash")
            ?: challenge?.optionalString("phone_code_hash"),
        error = response.optionalString("error"),
    )
}

fun disconnectAccountSession(
    config: AuthConfig,
    sessionId: String,
) {
    val response = SharedHttp.deleteJson(
        config,
        accountSessionPath(sessionId),
    )
    // A missing or false "deleted" flag counts as failure and throws IllegalStateException.
    check(response.optBoolean("deleted")) { "Account connection was not removed." }
}

private fun accountSessionPath(sessionId: String): String {
    // Encoding keeps characters such as "/" in the ID from changing the path.
    val encodedSessionId = URLEncoder.encode(sessionId, "UTF-8")
    return "/v1/whatsapp/sessions/$encodedSessionId"
}
