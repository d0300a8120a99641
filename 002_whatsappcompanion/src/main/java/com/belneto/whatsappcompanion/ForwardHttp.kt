/*
 * Calls the /v1/forward endpoints to post a forward, check whether forwarding is allowed, and poll
 * assistant and AI attachment status. Every call first requires config.hasCredentials and
 * otherwise throws through error before any network work. The GET calls also throw on any non-2xx
 * status, while postForward hands back the status code with the parsed body for the caller to
 * judge. Parsing accepts both camelCase and snake_case keys, trying camelCase first.
 * mapForwardResultsToTargets then lines up parsed per-chat results with the chat ids that were
 * requested.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

/**
 * When the response has no "ai" object, the result's ai is null rather than a status with all
 * fields empty.
 */
private fun optForwardAi(json: JSONObject): ForwardAiStatus? {
    val obj = json.optJSONObject("ai") ?: return null
    return ForwardAiStatus(
        kind = optionalString(obj, "kind"),
        status = optionalString(obj, "status"),
        jobId = optionalString(obj, "jobId") ?: optionalString(obj, "job_id"),
        statusUrl = optionalString(obj, "statusUrl") ?: optionalString(obj, "status_url"),
        error = optionalString(obj, "error"),
    )
}

fun parseForwardTargetResult(json: JSONObject): ForwardTargetResultDto {
    // The snake_case array is read only when sendIds is missing or is not an array.
    val sendArr = json.optJSONArray("sendIds") ?: json.optJSONArray("send_ids")
    val sendIds = buildList {
        if (sendArr != null) {
            for (i in 0 until sendArr.length()) {
                // Blank entries are dropped, so ["a", "", "b"] yields ["a", "b"].
                sendArr.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
            }
        }
    }
    return ForwardTargetResultDto(
        chatId = json.optString("chatId").ifBlank { json.optString("chat_id") },
        ok = json.optBoolean("ok", false),
        error = optionalString(json, "error"),
        sendId = optionalString(json, "sendId") ?: optionalString(json, "send_id"),
        noteSendId = optionalString(json, "noteSendId") ?: optionalString(json, "note_send_id"),
        sendIds = sendIds,
        deliveredType = optionalString(json, "deliveredType") ?: optionalString(json, "delivered_type"),
        conversionReason = optionalString(json, "conversionReason") ?: optionalString(json, "conversion_reason"),
        noteError = optionalString(json, "noteError") ?: optionalString(json, "note_error"),
        ai = optForwardAi(json),
    )
}

fun parseForwardHttpOutcome(statusCode: Int, body: JSONObject): ForwardHttpOutcome {
    val arr = body.optJSONArray("results")
    val results = buildList {
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Entries in results that are not objects are skipped instead of failing the whole
                // parse.
                arr.optJSONObject(i)?.let { add(parseForwardTargetResult(it)) }
            }
        }
    }
    // A body-level error message is preferred, and code serves as the fallback.
    val requestError = optionalString(body, "error") ?: optionalString(body, "code")
    return ForwardHttpOutcome(statusCode = statusCode, results = results, requestError = requestError)
}

fun postForward(config: AuthConfig, body: ForwardPostBody): ForwardHttpOutcome {
    if (!config.hasCredentials) error("Not signed in")
    val payload = body.toJson().toString()
    // The status is not checked here, so non-2xx replies still yield per-chat results and
    // requestError for the caller.
    val res = SharedHttp.postJsonWithStatus(config, "/v1/forward", payload)
    return parseForwardHttpOutcome(res.statusCode, res.body)
}

fun fetchForwardEligibility(
    config: AuthConfig,
    sourceMessageId: String,
    sourceKind: String = "message",
    historyContextChatId: String? = null,
): ForwardEligibilityDto {
    if (!config.hasCredentials) error("Not signed in")
    val query = buildList {
        // Values are URL-encoded as UTF-8 form data, so a "&" or "=" inside an id cannot split the
        // query.
        add("source_message_id=${java.net.URLEncoder.encode(sourceMessageId, "UTF-8")}")
        add("source_kind=${java.net.URLEncoder.encode(sourceKind, "UTF-8")}")
        // A null or blank context chat id is left out of the query entirely.
        if (!historyContextChatId.isNullOrBlank()) {
            add("history_context_chat_id=${java.net.URLEncoder.encode(historyContextChatId, "UTF-8")}")
        }
    }.joinToString("&")
    val res = SharedHttp.getJsonWithStatus(config, "/v1/forward/eligibility?$query")
    if (res.statusCode !in 200..299) {
        // Only the first 500 characters of the body go into the exception message.
        error("HTTP ${res.statusCode}: ${res.body.toString().take(500)}")
    }
    val body = res.body
    return ForwardEligibilityDto(
        forwardAllowed = body.optBoolean("forward_allowed", false),
        forwardBlockReason = optionalString(body, "forward_block_reason"),
        sourceKind = optionalString(body, "source_kind"),
    )
}

fun fetchForwardAssistantResult(config: AuthConfig, messageId: String): ForwardAiStatus {
    if (!config.hasCredentials) error("Not signed in")
    val enc = java.net.URLEncoder.encode(messageId, "UTF-8")
    val res = SharedHttp.getJsonWithStatus(config, "/v1/forward/assistant-results/$enc")
    if (res.statusCode !in 200..299) {
        error("HTTP ${res.statusCode}: ${res.body.toString().take(500)}")
    }
    val root = res.body
    // Accepts either a reply that wraps the fields in "ai" or one that has them at the top level.
    val ai = root.optJSONObject("ai") ?: root
    return ForwardAiStatus(
        kind = optionalString(ai, "kind") ?: "assistant",
        status = optionalString(ai, "status"),
        jobId = optionalString(ai, "jobId") ?: optionalString(ai, "job_id"),
        statusUrl = optionalString(ai, "statusUrl") ?: optionalString(ai, "status_url"),
        error = optionalString(ai, "error"),
    )
}

fun fetchForwardAiAttachment(config: AuthConfig, jobId: String): ForwardAiStatus {
    if (!config.hasCredentials) error("Not signed in")
    val enc = java.net.URLEncoder.encode(jobId, "UTF-8")
    val res = SharedHttp.getJsonWithStatus(config, "/v1/forward/ai-attachments/$enc")
    if (res.statusCode !in 200..299) {
        error("HTTP ${res.statusCode}: ${res.body.toString().take(500)}")
    }
    val body = res.body
    return ForwardAiStatus(
        kind = optionalString(body, "kind") ?: "bot",
        status = optionalString(body, "status"),
        jobId = optionalString(body, "jobId") ?: optionalString(body, "id") ?: jobId,
        statusUrl = optionalString(body, "statusUrl") ?: optionalString(body, "status_url"),
        error = optionalString(body, "error") ?: optionalString(body, "error_code"),
    )
}

// The first result per chat wins; requested chats without a result are reported as unreachable.
fun mapForwardResultsToTargets(
    requestedChatIds: List<String>,
    results: List<ForwardTargetResultDto>,
): List<ForwardTargetResultDto> {
    val byChat = LinkedHashMap<String, ForwardTargetResultDto>()
    for (item in results) {
        byChat.putIfAbsent(item.chatId, item)
    }
    // Output follows the order and length of requestedChatIds. For example, requested [A, B] with
    // a result only for B yields [A as target_unreachable, B's result]. Results for chats that
    // were not requested are dropped, and a repeated requested id gets the same result each time.
    return requestedChatIds.map { id ->
        byChat[id] ?: ForwardTargetResultDto(
            chatId = id,
            ok = false,
            error = "target_unreachable",
            sendId = null,
            noteSendId = null,
            sendIds = emptyList(),
            deliveredType = null,
            conversionReason = null,
            noteError = null,
            ai = null,
        )
    }
}
