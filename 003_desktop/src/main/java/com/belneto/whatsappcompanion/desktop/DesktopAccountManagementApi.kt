/*
 * Builds and sends account-session requests: a stepwise Telegram login and two ways to remove a
 * connection. requestTelegramLogin posts one login step and returns a request ID, which
 * pollTelegramLogin then queries for status. Disconnect and history deletion build an
 * AccountSessionHttpRequest, and sendAccountSessionRequest dispatches it through supplied patch
 * and delete functions. Each caller then checks that the response confirms the removal.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.SharedHttp
import com.belneto.whatsappcompanion.optionalString
import java.net.URLEncoder
import org.json.JSONObject

internal fun requestTelegramLogin(
    config: AuthConfig,
    sessionId: String,
    step: TelegramLoginStep,
    phoneNumber: String? = null,
    phoneCodeHash: String? = null,
    code: String? = null,
    password: String? = null,
): String {
    // Invalid is rejected up front with IllegalArgumentException. Each other step adds only the
    // fields it needs, and a missing one throws from requireNotNull.
    require(step != TelegramLoginStep.Invalid) { "Invalid Telegram login step." }
    val body = JSONObject()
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
    val path = accountSessionPath(sessionId) + "/telegram-login"
    // A response without request_id throws IllegalStateException instead of returning an ID.
    return checkNotNull(SharedHttp.postJson(config, path, body.toString()).optionalString("request_id")) {
        "Telegram login request ID is missing."
    }
}

internal fun pollTelegramLogin(
    config: AuthConfig,
    sessionId: String,
    requestId: String,
): TelegramLoginPollResult {
    // Encoding keeps the ID a single path segment; URLEncoder uses form encoding, so a space
    // becomes '+'.
    val encodedRequestId = URLEncoder.encode(requestId, "UTF-8")
    val response = SharedHttp.getJsonAllowingNotFound(
        config,
        accountSessionPath(sessionId) + "/telegram-login/$encodedRequestId",
    )
    val challenge = response.optJSONObject("challenge")
    // Status falls back from the top level to the challenge object, then to "failed". For example,
    // {"challenge":{"status":"code_sent","phoneCodeHash":"h"}} yields status code_sent and hash h.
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

/**
 * Disconnecting sends a PATCH that sets desired_state to disabled rather than deleting the
 * session.
 */
internal fun disconnectAccountSessionRequest(sessionId: String): AccountSessionHttpRequest = AccountSessionHttpRequest(
    method = "PATCH",
    path = accountSessionPath(sessionId),
    body = JSONObject().put("desired_state", "disabled").toString(),
)

/**
 * purge=1 is appended after the encoded session ID, so it stays a query parameter.
 */
internal fun deleteHistoryAccountSessionRequest(sessionId: String): AccountSessionHttpRequest = AccountSessionHttpRequest(
    method = "DELETE",
    path = accountSessionPath(sessionId) + "?purge=1",
    body = null,
)

internal fun sendAccountSessionRequest(
    request: AccountSessionHttpRequest,
    patch: (String, String) -> JSONObject,
    delete: (String) -> JSONObject,
): JSONObject {
    // The caller supplies the patch and delete functions. PATCH needs a non-null body, and any
    // method other than PATCH or DELETE throws IllegalArgumentException.
    return when (request.method) {
        "PATCH" -> patch(request.path, requireNotNull(request.body))
        "DELETE" -> delete(request.path)
        else -> throw IllegalArgumentException("Unsupported account-session method: ${request.method}")
    }
}

internal fun disconnectAccountSession(config: AuthConfig, sessionId: String) {
    val response = sendAccountSessionRequest(
        request = disconnectAccountSessionRequest(sessionId),
        patch = { path, body -> SharedHttp.patchJson(config, path, body) },
        delete = { path -> SharedHttp.deleteJson(config, path) },
    )
    // If desired_state is absent or holds another value, the check throws IllegalStateException.
    check(response.optionalString("desired_state").equals("disabled", ignoreCase = true)) {
        "Account connection was not removed."
    }
}

internal fun deleteHistoryAccountSession(config: AuthConfig, sessionId: String) {
    val response = sendAccountSessionRequest(
        request = deleteHistoryAccountSessionRequest(sessionId),
        patch = { path, body -> SharedHttp.patchJson(config, path, body) },
        delete = { path -> SharedHttp.deleteJson(config, path) },
    )
    // A missing deleted flag counts as false and throws the same IllegalStateException.
    check(response.optBoolean("deleted", false)) { "Account connection was not removed." }
}

/**
 * The session ID is form-encoded, so characters such as '/' cannot add path segments.
 */
internal fun accountSessionPath(sessionId: String): String =
    "/v1/whatsapp/sessions/${URLEncoder.encode(sessionId, "UTF-8")}"
