/*
 * Drives the desktop flow that asks the assistant about an image: the message is forwarded to the
 * assistant chat, indexed as a document, and then questions are posted to a document-QA endpoint
 * that can answer, tell the client to poll, or fail. Plain helpers build each HTTP request and map
 * status codes and JSON error codes to AskAiErrorKind values, which in turn pick texts from
 * DesktopAskAiStrings. The DesktopChatState extensions run the coroutine flows. Each flow captures
 * sessionEpoch, the viewer session and a per-attempt askAiSeq before a network call and checks
 * them again afterwards, so a late reply cannot overwrite newer state. State shared across calls
 * is assistantDocument (the banner), askOps keyed by op key, docQaBusyKey and the per-chat message
 * cache; the order is capability check, forward, index, then questions and retries.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.belneto.whatsappcompanion.AiChannelInbox
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.ForwardHttpOutcome
import com.belneto.whatsappcompanion.ForwardPostBody
import com.belneto.whatsappcompanion.fetchFloreContacts
import com.belneto.whatsappcompanion.fetchMessages
import com.belneto.whatsappcompanion.postForward

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Timeout in milliseconds for the slow calls, indexing and asking a question: 120_000 is two
 * minutes.
 */
internal const val ASK_AI_TIMEOUT_MS = 120_000

/**
 * Timeout in milliseconds for the quicker calls, the capability probe and the question send.
 */
internal const val ASK_SEND_TIMEOUT_MS = 30_000

/** Max time to keep polling when server returns `202` pending. */
internal const val ASK_QA_PENDING_LIMIT_MS = 120_000L

/**
 * sendStatus value put on outbound question rows whose answer can still be retried;
 * askMessageActionChrome and applyAssistantQaRecovery both compare against it.
 */
internal const val ASK_PENDING_RETRY_SEND_STATUS = "ask_pending"

/** Action chrome for an outbound question row that is pending retry or failed; null otherwise. */
internal fun askMessageActionChrome(
    message: ChatMessage,
    strings: DesktopAskAiStrings,
): AskMessageActionChrome? {
    // Inbound rows never get question actions, whatever their status.
    if (!message.isOutbound) return null
    // Only two sendStatus values produce chrome: the pending marker is labelled with the
    // qaPendingSaved text and "failed" with "!"; every other status falls through to null.
    if (message.sendStatus == ASK_PENDING_RETRY_SEND_STATUS) {
        return AskMessageActionChrome(strings.qaPendingSaved, true, false, false)
    }
    if (message.sendStatus == "failed") {
        return AskMessageActionChrome("!", true, true, true)
    }
    return null
}

/**
 * Builds the URL from baseUrl with trailing slashes trimmed, so a base ending in "/" plus a path
 * starting with "/" gives a single slash. The connect timeout is capped at 10 seconds while the
 * read timeout uses the full value: 30_000 gives connect 10_000 and read 30_000. Connection errors
 * are not caught here; callers catch them.
 */
internal fun defaultGetJson(config: AuthConfig, path: String, timeoutMs: Int): HttpJsonReply {
    val url = URL(config.baseUrl.trimEnd('/') + path)
    val connection = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = timeoutMs.coerceAtMost(10_000)
        readTimeout = timeoutMs
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Authorization", "Bearer ${config.apiKey}")
        doInput = true
    }
    return try {
        val status = connection.responseCode
        // Error bodies are read from errorStream so that jsonCode can parse the server's error
        // JSON; a null stream yields an empty body.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        HttpJsonReply(status, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
    } finally {
        // The connection is disconnected in finally, so it is closed even when reading the body
        // throws.
        connection.disconnect()
    }
}

/**
 * True only when the chat is known, the message is not view-once, neither the message nor the chat
 * is read-only, the media is an image held on the server, and the chat is not the assistant chat
 * itself.
 */
internal fun askAiAvailable(message: ChatMessage, chat: ChatSummary?): Boolean {
    if (chat == null) return false
    if (message.isViewOnce) return false
    return when {
        !message.readOnly && !chat.readOnly -> {
            val media = message.media ?: return false
            if (media.type != "image") return false
            if (!media.availableOnServer) return false
            if (AiChannelInbox.isFloreAiChat(chat.isAssistant, chat.externalChatId)) return false
            true
        }
        else -> false
    }
}

/**
 * Returns the first chat that AiChannelInbox classifies as the assistant, or null when no listed
 * chat qualifies.
 */
internal fun findAssistantChat(chats: List<ChatSummary>): ChatSummary? =
    chats.firstOrNull { AiChannelInbox.isFloreAiChat(it.isAssistant, it.externalChatId) }

/**
 * optString returns "" for absent keys, hence the blank checks. "code" wins over "error":
 * {"error":"x"} gives "x", and a body that is not JSON (including an empty one) gives null.
 */
internal fun jsonCode(body: String): String? {
    val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
    return json.optString("code").takeIf { it.isNotBlank() } ?: json.optString("error").takeIf { it.isNotBlank() }
}

/**
 * Branch order matters. The 402 subtypes are tested first, and the code checks below apply to any
 * status. For example, 402 with "document_not_found" skips the 402 branches and lands on NotFound,
 * and 500 with "no_extractable_text" gives NoText.
 */
internal fun askAiErrorKind(status: Int, code: String?): AskAiErrorKind = when {
    status == 402 && code == "pro_required" -> AskAiErrorKind.ProRequired
    status == 402 && code == "assistant_quota_exceeded" -> AskAiErrorKind.AiPointsExhausted
    status == 402 && code == "ocr_quota_exceeded" -> AskAiErrorKind.OcrQuotaExceeded
    status == 413 || code == "unsupported_document_type" || code == "document_file_too_large" ->
        AskAiErrorKind.Unrecognizable
    status == 415 -> AskAiErrorKind.Unrecognizable
    status == 422 || code == "document_parse_failed" || code == "no_extractable_text" ->
        AskAiErrorKind.NoText
    status == 404 || code == "document_message_not_found" || code == "document_not_found" ->
        AskAiErrorKind.NotFound
    status == 401 -> AskAiErrorKind.Unauthorized
    else -> AskAiErrorKind.Failed
}

/**
 * forwardedCopy is true for the viewer flow, where the image was forwarded, and false for direct
 * sends to the assistant chat. It changes the NotFound wording and whether the copyLeft suffix is
 * added.
 */
internal fun askAiIndexFailureText(
    kind: AskAiErrorKind,
    strings: DesktopAskAiStrings,
    forwardedCopy: Boolean = true,
): String {
    val main = when (kind) {
        AskAiErrorKind.ProRequired -> strings.proRequired
        AskAiErrorKind.AiPointsExhausted -> strings.aiPointsExhausted
        AskAiErrorKind.OcrQuotaExceeded -> strings.ocrQuotaExceeded
        AskAiErrorKind.Unrecognizable -> strings.unrecognizable
        AskAiErrorKind.NoText -> strings.noText
        AskAiErrorKind.NotFound -> if (forwardedCopy) strings.notFound else strings.attachmentNotFound
        AskAiErrorKind.IndexTimeout -> strings.indexTimeout
        AskAiErrorKind.Unauthorized,
        AskAiErrorKind.Failed,
        -> strings.failed
        else -> strings.failed
    }
    // Every kind except IndexTimeout gets the suffix when forwardedCopy is set: NoText becomes
    // noText, then the join, then copyLeft.
    return if (forwardedCopy && kind != AskAiErrorKind.IndexTimeout) {
        "$main${askAiIndexFailureJoin(strings)}${strings.copyLeft}"
    } else {
        main
    }
}

/**
 * Compares the given set with the one desktopAskAiStrings returns for "zh". A match joins with the
 * ideographic full stop U+3002 and no space; anything else joins with ". ".
 */
internal fun askAiIndexFailureJoin(strings: DesktopAskAiStrings): String =
    if (strings == desktopAskAiStrings("zh")) "\u3002" else ". "

/**
 * Maps a failed question send. 501 or the pg-only code gives UnsupportedServer. 409 or any code
 * starting with "assistant_document_" gives SendRejected. 404 or document_not_found gives
 * NotFound. Everything else gives Failed, the only kind the caller treats as retryable.
 */
internal fun askSendFailureKind(status: Int, code: String?): AskAiErrorKind = when {
    status == 501 || code == "document_qa_pg_only" -> AskAiErrorKind.UnsupportedServer
    status == 409 || code?.startsWith("assistant_document_") == true -> AskAiErrorKind.SendRejected
    status == 404 || code == "document_not_found" -> AskAiErrorKind.NotFound
    else -> AskAiErrorKind.Failed
}

/**
 * Returns the kind and whether the question may be retried. 402 is checked first whatever the
 * code, so 402 with a binding code gives AiPointsExhausted, retryable. Binding and not-found codes
 * are terminal. Every other status, including unlisted 4xx, ends as QaRetryable with retryable
 * true.
 */
internal fun askQaFailureKind(status: Int, code: String?): Pair<AskAiErrorKind, Boolean> = when {
    status == 402 -> AskAiErrorKind.AiPointsExhausted to true
    code?.startsWith("document_qa_binding_") == true -> AskAiErrorKind.QaBinding to false
    status == 400 && code?.startsWith("document_qa_binding_") == true -> AskAiErrorKind.QaBinding to false
    status == 404 || code == "document_not_found" || code == "document_question_not_found" ->
        AskAiErrorKind.QaNotFound to false
    status == 503 || status >= 500 -> AskAiErrorKind.QaRetryable to true
    else -> AskAiErrorKind.QaRetryable to true
}

/**
 * Kinds without their own case, such as Unauthorized or IndexTimeout, fall back to the generic
 * failed text.
 */
internal fun askSideText(kind: AskAiErrorKind, strings: DesktopAskAiStrings): String = when (kind) {
    AskAiErrorKind.AiPointsExhausted -> strings.aiPointsExhausted
    AskAiErrorKind.NotFound -> strings.notFound
    AskAiErrorKind.UnsupportedServer -> strings.unsupportedServer
    AskAiErrorKind.SendRejected -> strings.sendRejected
    AskAiErrorKind.QaBinding -> strings.qaBinding
    AskAiErrorKind.QaNotFound -> strings.qaNotFound
    AskAiErrorKind.QaRetryable -> strings.qaRetryable
    AskAiErrorKind.QaPendingSaved -> strings.qaPendingSaved
    else -> strings.failed
}

/**
 * Posts {"message_id": id} to the assistant document endpoint; only 201 counts as success. A 201
 * whose body does not parse, or that has a blank document_id, becomes Failed carrying status 201.
 * sourceMessageId is "" when absent, and callers compare it with the sent id.
 */
internal fun indexAssistantImage(
    config: AuthConfig,
    assistantChatId: String,
    messageId: String,
    postJson: (AuthConfig, String, String, Int) -> HttpJsonReply = ::defaultPostJson,
    timeoutMs: Int = ASK_AI_TIMEOUT_MS,
): IndexAssistantResult {
    // The chat id is passed through encodePathSegment before it is placed in the path.
    val path = "/v1/assistant/${encodePathSegment(assistantChatId)}/document"
    val body = JSONObject().put("message_id", messageId).toString()
    val reply = try {
        postJson(config, path, body, timeoutMs)
    } catch (e: SocketTimeoutException) {
        return IndexAssistantResult.Failed(AskAiErrorKind.IndexTimeout, 0)
    } catch (e: Exception) {
        return IndexAssistantResult.Failed(AskAiErrorKind.Failed, 0)
    }
    if (reply.status != 201) {
        // Any non-201 reply, including 200, is mapped through askAiErrorKind using the code from
        // the error body.
        return IndexAssistantResult.Failed(askAiErrorKind(reply.status, jsonCode(reply.body)), reply.status)
    }
    val json = runCatching { JSONObject(reply.body) }.getOrNull()
        ?: return IndexAssistantResult.Failed(AskAiErrorKind.Failed, reply.status)
    val documentId = json.optString("document_id").takeIf { it.isNotBlank() }
        ?: return IndexAssistantResult.Failed(AskAiErrorKind.Failed, reply.status)
    return IndexAssistantResult.Ok(
        documentId = documentId,
        truncated = json.optBoolean("truncated", false),
        sourceMessageId = json.optString("source_message_id"),
    )
}

/**
 * Returns true only for a 200 reply whose JSON has "protocol" equal to 2. Exceptions, other
 * statuses, unparsable bodies and a missing protocol (read as -1) all count as unsupported.
 */
internal fun fetchDocumentQaCapabilities(
    config: AuthConfig,
    assistantChatId: String,
    getJson: (AuthConfig, String, Int) -> HttpJsonReply = ::defaultGetJson,
    timeoutMs: Int = ASK_SEND_TIMEOUT_MS,
): Boolean {
    val path = "/v1/assistant/${encodePathSegment(assistantChatId)}/document-qa-capabilities"
    val reply = try {
        getJson(config, path, timeoutMs)
    } catch (e: Exception) {
        return false
    }
    if (reply.status != 200) return false
    val json = runCatching { JSONObject(reply.body) }.getOrNull() ?: return false
    return json.optInt("protocol", -1) == 2
}

/**
 * Sends the question as a message in the assistant chat, tied to documentId and deduplicated by
 * idempotencyKey. Both 200 and 201 are accepted, but a non-blank sendId is required; the returned
 * text is "" when absent.
 */
internal fun sendAssistantDocumentQuestion(
    config: AuthConfig,
    assistantChatId: String,
    text: String,
    idempotencyKey: String,
    documentId: String,
    postJson: (AuthConfig, String, String, Int) -> HttpJsonReply = ::defaultPostJson,
    timeoutMs: Int = ASK_SEND_TIMEOUT_MS,
): AskSendResult {
    val path = "/v1/chats/${encodePathSegment(assistantChatId)}/send"
    val body = JSONObject()
        .put("customText", text)
        .put("idempotencyKey", idempotencyKey)
        .put("assistant_mode", "document")
        .put("document_id", documentId)
        .toString()
    val reply = try {
        postJson(config, path, body, timeoutMs)
    } catch (e: Exception) {
        // A request that threw never got a reply, so it is reported with status 0 and may be
        // retried.
        return AskSendResult.Failed(AskAiErrorKind.Failed, statusCode = 0, retryable = true)
    }
    if (reply.status != 201 && reply.status != 200) {
        val code = jsonCode(reply.body)
        val kind = askSendFailureKind(reply.status, code)
        // Only the generic Failed kind is retryable: 409 gives SendRejected with retryable false,
        // while 500 with no code gives Failed with retryable true.
        return AskSendResult.Failed(kind, statusCode = reply.status, retryable = kind == AskAiErrorKind.Failed)
    }
    val json = runCatching { JSONObject(reply.body) }.getOrNull()
        ?: return AskSendResult.Failed(AskAiErrorKind.Failed, statusCode = reply.status, retryable = true)
    val sendId = json.optString("sendId").takeIf { it.isNotBlank() }
        ?: return AskSendResult.Failed(AskAiErrorKind.Failed, statusCode = reply.status, retryable = true)
    return AskSendResult.Ok(sendId, json.optString("text"))
}

/**
 * Has three outcomes. 200 or 201 with a message_id gives Answer; 202 gives Pending for the caller
 * to poll again; anything else is classified by askQaFailureKind.
 */
internal fun askAssistantDocument(
    config: AuthConfig,
    assistantChatId: String,
    documentId: String,
    userMessageId: String,
    question: String,
    postJson: (AuthConfig, String, String, Int) -> HttpJsonReply = ::defaultPostJson,
    timeoutMs: Int = ASK_AI_TIMEOUT_MS,
): AskQaResult {
    val path = "/v1/assistant/${encodePathSegment(assistantChatId)}/document-qa"
    val body = JSONObject()
        .put("document_id", documentId)
        .put("user_message_id", userMessageId)
        .put("question", question)
        .toString()
    val reply = try {
        postJson(config, path, body, timeoutMs)
    } catch (e: Exception) {
        // A transport error is treated as retryable; there is no status, so 0 is used.
        return AskQaResult.Failed(AskAiErrorKind.QaRetryable, statusCode = 0, retryable = true)
    }
    if (reply.status == 201 || reply.status == 200) {
        val json = runCatching { JSONObject(reply.body) }.getOrNull()
            ?: return AskQaResult.Failed(AskAiErrorKind.QaRetryable, statusCode = reply.status, retryable = true)
        val messageId = json.optString("message_id").takeIf { it.isNotBlank() }
            ?: return AskQaResult.Failed(AskAiErrorKind.QaRetryable, statusCode = reply.status, retryable = true)
        return AskQaResult.Answer(
            messageId = messageId,
            userMessageId = json.optString("user_message_id"),
            text = json.optString("text"),
        )
    }
    // The 202 body is optional: when it is missing or cannot be parsed, the delay defaults to 1
    // second.
    if (reply.status == 202) {
        val json = runCatching { JSONObject(reply.body) }.getOrNull()
        return AskQaResult.Pending(
            retryAfterSeconds = (json?.optInt("retry_after_seconds", 1) ?: 1).coerceIn(1, 10),
        )
    }
    val code = jsonCode(reply.body)
    val (kind, retryable) = askQaFailureKind(reply.status, code)
    return AskQaResult.Failed(
        kind = kind,
        statusCode = reply.status,
        retryable = retryable,
    )
}

/** Pick the assistant-targeted sendId from a forward response; only counts rows sent to the assistant. */
internal fun pickAssistantForwardSendId(
    outcome: ForwardOutcome,
    assistantChatId: String,
): String? {
    // Any outcome other than PerTarget yields null, as does a null results list.
    val perTarget = outcome as? ForwardOutcome.PerTarget ?: return null
    return perTarget.results
        ?.firstOrNull { it.chatId == assistantChatId && it.outcome == ForwardTargetOutcome.Sent }
        ?.sendId
        ?.takeIf { it.isNotBlank() }
}

/** Appends [incoming] unless a row with the same message id is already present. */
internal fun mergeByServerMessageId(
    existing: List<ChatMessage>,
    incoming: ChatMessage,
): List<ChatMessage> {
    // A duplicate returns the same list unchanged; a new row is appended at the end without
    // re-sorting by time.
    if (existing.any { it.messageId == incoming.messageId }) return existing
    return existing + incoming
}

/**
 * The language comes from the account preferences; null preferences pass null to
 * desktopAskAiStrings.
 */
internal fun DesktopChatState.askAiStrings(): DesktopAskAiStrings =
    desktopAskAiStrings(accountPreferences?.uiLanguage)

/**
 * A non-null askAiPostJson replaces defaultPostJson for every ask request made through this
 * helper.
 */
internal fun DesktopChatState.askPost(): (AuthConfig, String, String, Int) -> HttpJsonReply =
    askAiPostJson ?: ::defaultPostJson

/**
 * A non-null askAiGetJson replaces defaultGetJson for the capability probe.
 */
internal fun DesktopChatState.askGet(): (AuthConfig, String, Int) -> HttpJsonReply =
    askAiGetJson ?: ::defaultGetJson

/**
 * Running question loops are not cancelled here. They stop on their own once they see askOps
 * without their key.
 */
internal fun DesktopChatState.clearAskAiOnSignOut() {
    askAiClearJob?.cancel()
    askAiClearJob = null
    assistantDocument = null
    askOps = emptyMap()
    docQaBusyKey = null
    askAiBusy = false
}

/**
 * Hides the banner only. The clear watcher keeps running until it is replaced or sign-out cancels
 * it.
 */
internal fun DesktopChatState.dismissAskAiBanner() {
    assistantDocument = null
}

/**
 * Releases the key only if it still matches, so an op that has since claimed the busy key keeps
 * it.
 */
internal fun DesktopChatState.releaseDocQaBusy(key: String) {
    if (docQaBusyKey == key) docQaBusyKey = null
}

/**
 * An op with the same key replaces the earlier entry; that is how state transitions are recorded.
 */
internal fun DesktopChatState.putAskOp(op: AskDocOp) {
    askOps = askOps + (op.key to op)
}

/**
 * askAiBusy blocks a second viewer request until the forward phase ends; the indexing phase runs
 * after the flag is cleared.
 */
internal fun DesktopChatState.mediaViewerAskAi() {
    if (askAiBusy) return
    val current = mediaViewer.current ?: return
    val item = mediaViewer.store.byId[current.messageId]
    // The store's copy of the message is preferred over the viewer's current item when one exists.
    val message = item?.message ?: current
    if (!askAiAvailable(message, selectedChat)) return
    val config = authConfig ?: return
    val capturedSession = mediaViewer.sessionNumber
    val capturedEpoch = sessionEpoch
    val capturedOpenedChatId = mediaViewer.openedChatId
    // askAiSeq numbers each attempt. The banner records it, and after indexing the result is
    // applied only if the banner still carries this number.
    askAiSeq += 1
    val askSeq = askAiSeq
    askAiBusy = true
    scope.launch {
        var indexSendId: String? = null
        var assistant: ChatSummary? = null
        val strings = askAiStrings()
        try {
            val found = resolveAssistantChat(config)
            if (found == null) {
                status = strings.assistantMissing
                return@launch
            }
            assistant = found
            // Capabilities are checked before forwarding, so nothing is forwarded to a server
            // without protocol 2.
            val supported = withContext(Dispatchers.IO) {
                fetchDocumentQaCapabilities(config, found.chatId, getJson = askGet())
            }
            if (!supported) {
                status = strings.unsupportedServer
                return@launch
            }
            // Prefer the chat the viewer was opened from, then the message's own chat.
            val historyContextChatId = capturedOpenedChatId?.takeIf { it.isNotBlank() }
                ?: message.chatId.takeIf { it.isNotBlank() }
            // Forwards to the assistant chat only, with a new random UUID string for each attempt;
            // sourceKind defaults to "message" when blank.
            val body = ForwardPostBody(
                message.messageId,
                message.sourceKind?.takeIf { it.isNotBlank() } ?: "message",
                historyContextChatId,
                listOf(found.chatId),
                false,
                UUID.randomUUID().toString(),
                null,
                null,
            )
            val http = try {
                withContext(Dispatchers.IO) {
                    postForward(config, body)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                ForwardHttpOutcome(0, emptyList(), "forward_failed")
            }
            // No sendId means the assistant row was not reported as Sent, so there is nothing to
            // index.
            val sendId = pickAssistantForwardSendId(viewerForwardOutcome(http), found.chatId)
            if (sendId == null) {
                status = strings.failed
                return@launch
            }
            // If the viewer was reopened, was opened from another chat, or the session epoch moved
            // while forwarding, the forward is reported as stale and no banner is shown.
            val viewerChanged = mediaViewer.sessionNumber != capturedSession ||
                mediaViewer.openedChatId != capturedOpenedChatId
            val epochChanged = sessionEpoch != capturedEpoch
            if (viewerChanged || epochChanged) {
                status = strings.staleForward
                return@launch
            }
            // selectedChat is set to the assistant before the watcher starts, so the watcher's
            // first reading matches the assistant chat and the current epoch.
            assistantDocument = AssistantDocumentUi(found.chatId, askSeq, sendId, indexing = true)
            selectedChat = found
            startAskAiClearWatcher(found.chatId, sessionEpoch)
            indexSendId = sendId
        } finally {
            // Every exit from the forward phase releases the busy flag.
            askAiBusy = false
        }
        // Indexing continues only when the forward phase stored both the assistant and the sendId,
        // which happens only on success.
        val assistantChat = assistant ?: return@launch
        val messageId = indexSendId ?: return@launch
        // The epoch is checked before and after the slow index call, because sign-out can happen
        // during either wait.
        if (sessionEpoch != capturedEpoch) return@launch
        val index = withContext(Dispatchers.IO) {
            indexAssistantImage(
                config,
                assistantChatId = assistantChat.chatId,
                messageId = messageId,
                postJson = askPost(),
                timeoutMs = ASK_AI_TIMEOUT_MS,
            )
        }
        if (sessionEpoch != capturedEpoch) return@launch
        val live = assistantDocument
        // A banner that was cleared, dismissed or replaced by a newer attempt makes this result
        // silently ignored.
        if (live == null || live.askSeq != askSeq) return@launch
        when (index) {
            is IndexAssistantResult.Ok -> {
                // Only a document indexed from the message just forwarded becomes ready.
                if (index.sourceMessageId != messageId) {
                    assistantDocument = null
                    status = askAiIndexFailureText(AskAiErrorKind.Failed, strings)
                } else {
                    assistantDocument = live.copy(
                        indexing = false,
                        documentId = index.documentId,
                        truncated = index.truncated,
                    )
                }
            }
            is IndexAssistantResult.Failed -> {
                assistantDocument = null
                status = askAiIndexFailureText(index.kind, strings)
            }
        }
    }
}

/**
 * Looks up the assistant chat in order: the listed chats first, then the contact whose peerUserId
 * is "flore-assistant", then that contact's chat if it is already listed, and finally by opening
 * it. Any failure along the way returns null.
 */
private suspend fun DesktopChatState.resolveAssistantChat(config: AuthConfig): ChatSummary? {
    findAssistantChat(chats)?.let { return it }
    val contacts = try {
        withContext(Dispatchers.IO) {
            // When askAiContactsFetcher is set, it is called instead of fetchFloreContacts; a
            // thrown error is treated as no contacts.
            askAiContactsFetcher?.invoke(config) ?: fetchFloreContacts(config)
        }
    } catch (e: Exception) {
        emptyList()
    }
    val floreChatId = contacts.firstOrNull { it.peerUserId == "flore-assistant" }?.floreChatId
        ?.takeIf { it.isNotBlank() } ?: return null
    // Use the chat directly if it is already listed; otherwise open it first.
    chats.firstOrNull { it.chatId == floreChatId }?.let { return it }
    // After openContactChat succeeds, the chat may appear in chats or only as selectedChat, so
    // both are checked.
    if (!openContactChat(floreChatId, "Flore AI")) return null
    return chats.firstOrNull { it.chatId == floreChatId }
        ?: selectedChat?.takeIf { it.chatId == floreChatId }
}

/** Clears the assistant document once the selected chat or the session epoch moves away. */
internal fun DesktopChatState.startAskAiClearWatcher(assistantChatId: String, startedEpoch: Int) {
    // Only one watcher runs at a time. It keeps collecting after clearing the banner, until it is
    // replaced or cancelled at sign-out. For example, started on chat A in epoch 3, selecting chat
    // B clears the banner, and returning to A does not restore it.
    askAiClearJob?.cancel()
    askAiClearJob = scope.launch {
        snapshotFlow { selectedChat?.chatId to sessionEpoch }.collect { (chatId, epoch) ->
            if (chatId != assistantChatId || epoch != startedEpoch) {
                assistantDocument = null
            }
        }
    }
}

/** Runs the document question flow in the background and releases the busy key when it ends. */
internal fun DesktopChatState.launchAssistantDocumentQa(op: AskDocOp) {
    // The key is captured before the launch, and the finally releases it however the run ends,
    // including cancellation.
    val key = op.key
    scope.launch {
        try {
            runAssistantDocumentQa(op)
        } finally {
            releaseDocQaBusy(key)
        }
    }
}

private suspend fun DesktopChatState.runAssistantDocumentQa(start: AskDocOp) {
    // An op without userMessageId cannot be asked; the confirmed question wins over the draft.
    val userMessageId = start.userMessageId ?: return
    val capturedQuestion = start.confirmedQuestion ?: start.question
    val config = authConfig ?: return
    // The op's epoch must still be current. An op from an earlier session, including a retried
    // one, ends here without any request.
    if (sessionEpoch != start.epoch) return
    // The op is stored as Answering before the first request, so the UI sees it in progress.
    val op = start.copy(userMessageId = userMessageId, confirmedQuestion = capturedQuestion, state = AskDocOpState.Answering)
    putAskOp(op)

    val strings = askAiStrings()
    // The start time drives the limit on how long the loop keeps polling while the reply is
    // pending.
    val startedAt = askQaNowMs()
    while (true) {
        // Sign-out empties askOps and changes the epoch; either makes the loop stop before the
        // next request.
        if (sessionEpoch != start.epoch) return
        if (askOps[start.key] == null) return
        val result = withContext(Dispatchers.IO) {
            askAssistantDocument(
                config,
                start.chatId,
                start.documentId,
                userMessageId,
                capturedQuestion,
                postJson = askPost(),
                timeoutMs = ASK_AI_TIMEOUT_MS,
            )
        }
        // Checked again after each request, because a call can take up to two minutes.
        if (sessionEpoch != start.epoch) return
        if (askOps[start.key] == null) return
        when (result) {
            is AskQaResult.Answer -> {
                // applyDocumentQaAnswer reads the live op from askOps and takes only ids and the
                // question from this copy.
                val answerOp = start.copy(userMessageId = userMessageId, confirmedQuestion = capturedQuestion)
                applyDocumentQaAnswer(answerOp, result)
                return
            }
            is AskQaResult.Pending -> {
                // The server hint is in seconds: retry_after_seconds 3 gives a 3000 ms wait.
                val delayMs = result.retryAfterSeconds * 1000L
                val elapsed = askQaNowMs() - startedAt
                // The limit is checked before sleeping. With 119 s elapsed and a 10 s hint, the
                // loop sleeps and polls once more, so the total can exceed the limit by one delay
                // and one request.
                if (elapsed >= askQaPendingLimitMs) {
                    // When the limit is reached, the op becomes PendingRetryable and the rows are
                    // marked so a retry can reuse the same userMessageId.
                    putAskOp(
                        start.copy(userMessageId = userMessageId, confirmedQuestion = capturedQuestion, state = AskDocOpState.PendingRetryable),
                    )
                    markAskQuestionRetryable(start, userMessageId)
                    status = strings.qaPendingSaved
                    return
                }
                askQaDelay(delayMs)
            }
            is AskQaResult.Failed -> {
                putAskOp(
                    start.copy(
                        userMessageId = userMessageId,
                        confirmedQuestion = capturedQuestion,
                        state = if (result.retryable) AskDocOpState.FailedRetryable else AskDocOpState.FailedTerminal,
                    ),
                )
                // Only retryable failures mark the rows; terminal failures leave them unchanged
                // and only set the status text.
                if (result.retryable) markAskQuestionRetryable(start, userMessageId)
                status = askSideText(result.kind, strings)
                return
            }
        }
    }
}

private suspend fun DesktopChatState.applyDocumentQaAnswer(
    op: AskDocOp,
    answer: AskQaResult.Answer,
) {
    // The answer is dropped if the op was removed meanwhile, for example by sign-out.
    val live = askOps[op.key] ?: return
    val completedOp = live.copy(
        userMessageId = op.userMessageId,
        answerMessageId = answer.messageId,
        confirmedQuestion = op.confirmedQuestion,
        state = AskDocOpState.Done,
    )
    putAskOp(completedOp)

    // A local row for the answer, stamped with the client's current UTC time; it is used only if
    // the fetched history lacks the answer id.
    val incoming = ChatMessage(
        messageId = answer.messageId,
        chatId = op.chatId,
        direction = "incoming",
        messageType = "text",
        senderName = null,
        senderWaId = null,
        messageTimestamp = isoNowUtc(),
        originalText = answer.text,
        sourceLanguage = null,
        media = null,
        translation = null,
    )
    val fetched = withContext(Dispatchers.IO) {
        runCatching {
            // authConfig may have been cleared while waiting; then the fetch is skipped and the
            // fallbacks below are used.
            val cfg = authConfig ?: return@runCatching emptyList()
            val chatSummary = chats.firstOrNull { it.chatId == op.chatId }
                ?: selectedChat?.takeIf { it.chatId == op.chatId }
                ?: return@runCatching emptyList()
            // An injected conversationMessagesFetcher takes precedence over fetchMessages; any
            // thrown error is turned into an empty list.
            conversationMessagesFetcher?.invoke(cfg, chatSummary)
                ?: fetchMessages(cfg, op.chatId)
        }.getOrNull()
    } ?: emptyList()
    // Prefer a fresh fetch, then the cache, then the visible list of the open chat.
    val cached = conversationMessageCache[op.chatId] ?: emptyList()
    val baseline = when {
        fetched.isNotEmpty() -> fetched
        cached.isNotEmpty() -> cached
        selectedChat?.chatId == op.chatId -> messages
        else -> emptyList()
    }
    // If the fetched history already holds the answer id, the local row is not added and the
    // server's row is kept.
    val merged = mergeByServerMessageId(baseline, incoming)
    conversationMessageCache[op.chatId] = merged
    if (selectedChat?.chatId == op.chatId) {
        messages = merged
    }
}

/** Marks the question rows (local echo and server id) as failed or pending retry. */
private fun DesktopChatState.markAskQuestionRetryable(op: AskDocOp, userMessageId: String) {
    // Both the local echo id and the server id userMessageId are patched; local- rows become failed and server
    // rows get the pending-retry marker.
    val ids = setOf(op.echoLocalId, userMessageId)
    fun List<ChatMessage>.patch(): List<ChatMessage> = map { m ->
        if (m.messageId !in ids) return@map m
        if (m.messageId.startsWith("local-")) {
            m.copy(sendStatus = "failed")
        } else {
            m.copy(sendStatus = ASK_PENDING_RETRY_SEND_STATUS)
        }
    }
    // The visible list is patched only while this chat is open; the cache is patched only when it
    // already has an entry, and no new entry is created.
    if (selectedChat?.chatId == op.chatId) {
        messages = messages.patch()
    }
    conversationMessageCache[op.chatId]?.let { conversationMessageCache[op.chatId] = it.patch() }
}

/** Retry reuses the same `userMessageId`. */
internal fun DesktopChatState.retryAskDocQa(op: AskDocOp) {
    val userMessageId = op.userMessageId
    // Retry needs the server id userMessageId; the busy key is set before the launch.
    if (userMessageId.isNullOrBlank()) return
    // The op keeps its original key, so the Answering entry replaces the failed or pending one and
    // the same userMessageId is asked again.
    docQaBusyKey = op.key
    launchAssistantDocumentQa(
        op.copy(
            state = AskDocOpState.Answering,
        ),
    )
}

/** Rebuilds retry state for assistant question rows the server still reports as pending. */
internal fun DesktopChatState.applyAssistantQaRecovery(
    chat: ChatSummary,
    rows: List<ChatMessage>,
): List<ChatMessage> {
    // Rows from any chat other than the assistant chat are returned unchanged.
    if (!AiChannelInbox.isFloreAiChat(chat.isAssistant, chat.externalChatId)) return rows
    if (findAssistantChat(listOf(chat)) == null) return rows
    var next = rows
    // The loop walks the original rows while building next, so each row is patched at most once
    // per pending question.
    for (row in rows) {
        val qa = row.assistantQa ?: continue
        // Only outbound text rows with assistantQa data and a question text can be recovered.
        if (!row.isOutbound || row.messageType != "text") continue
        val question = row.originalText ?: continue
        // Only the server state "pending" is acted on; every other state leaves the row as it is.
        when (qa.state) {
            "pending" -> {
                // Local ops are matched to the row by userMessageId, not by key.
                val op = askOps.values.firstOrNull { it.userMessageId == row.messageId }
                val retryable = op?.state == AskDocOpState.PendingRetryable ||
                    op?.state == AskDocOpState.FailedRetryable
                // Rows are marked when there is no local op or the op is in a retryable state; ops
                // that are Answering, Done or FailedTerminal go to the else branch.
                if (op == null || retryable) {
                    if (op == null) {
                        // Recovered ops use a "recovered-" key and start as PendingRetryable, so a
                        // retry can pick them up with the same userMessageId.
                        putAskOp(
                            AskDocOp(
                                "recovered-${row.messageId}",
                                chat.chatId,
                                question,
                                qa.documentId,
                                0,
                                sessionEpoch,
                                row.messageId,
                                row.messageId,
                                confirmedQuestion = question,
                                state = AskDocOpState.PendingRetryable,
                            ),
                        )
                    }
                    // Only the row with this message id gets the pending-retry marker; all other
                    // rows pass through unchanged.
                    next = next.map { msg ->
                        if (msg.messageId != row.messageId) return@map msg
                        msg.copy(sendStatus = ASK_PENDING_RETRY_SEND_STATUS)
                    }
                } else {
                    // A live local op owns this question; drop the pending-retry marker.
                    next = next.map { msg ->
                        if (msg.messageId != row.messageId) return@map msg
                        // Only the pending-retry marker is removed; other statuses such as
                        // "failed" are kept.
                        if (msg.sendStatus == ASK_PENDING_RETRY_SEND_STATUS) {
                            msg.copy(sendStatus = null)
                        } else {
                            msg
                        }
                    }
                }
            }
            else -> Unit
        }
    }
    return next
}

/** Starts indexing an image or document that was just sent straight to the assistant chat. */
internal fun DesktopChatState.maybeStartDirectAssistantIndex(
    chat: ChatSummary,
    config: AuthConfig,
    sendId: String,
    messageType: String,
    capturedEpoch: Int,
) {
    // Only image and document sends to the assistant chat with a non-blank sendId start indexing;
    // unlike the viewer flow, askAiBusy is not used.
    if (messageType != "image" && messageType != "document") return
    if (!AiChannelInbox.isFloreAiChat(chat.isAssistant, chat.externalChatId)) return
    if (findAssistantChat(listOf(chat)) == null) return
    if (sendId.isBlank()) return

    scope.launch {
        runDirectAssistantIndex(config, chat, sendId, capturedEpoch)
    }
}

private suspend fun DesktopChatState.runDirectAssistantIndex(
    config: AuthConfig,
    chat: ChatSummary,
    sendId: String,
    capturedEpoch: Int,
) {
    // The epoch is checked before and after the capability probe, and the assistant chat must
    // still be selected, so no banner appears over another chat.
    if (sessionEpoch != capturedEpoch) return
    val supported = withContext(Dispatchers.IO) {
        fetchDocumentQaCapabilities(config, chat.chatId, getJson = askGet())
    }
    if (!supported) return
    if (sessionEpoch != capturedEpoch) return
    if (selectedChat?.chatId != chat.chatId) return

    // Takes a new attempt number, so any earlier banner's pending index result is ignored once
    // this banner replaces it.
    askAiSeq += 1
    val askSeq = askAiSeq
    assistantDocument = AssistantDocumentUi(chat.chatId, askSeq, sendId, indexing = true)
    startAskAiClearWatcher(chat.chatId, sessionEpoch)
    val index = withContext(Dispatchers.IO) {
        indexAssistantImage(
            config,
            assistantChatId = chat.chatId,
            messageId = sendId,
            postJson = askPost(),
            timeoutMs = ASK_AI_TIMEOUT_MS,
        )
    }
    // Same staleness checks as the viewer flow: epoch unchanged and the banner still from this
    // attempt.
    if (sessionEpoch != capturedEpoch) return
    val live = assistantDocument
    if (live == null || live.askSeq != askSeq) return

    val strings = askAiStrings()
    when (index) {
        is IndexAssistantResult.Ok -> {
            // The document must come from the message just sent; otherwise it is reported as a
            // failure with forwardedCopy false, which omits the copyLeft suffix.
            if (index.sourceMessageId != sendId) {
                assistantDocument = null
                status = askAiIndexFailureText(AskAiErrorKind.Failed, strings, forwardedCopy = false)
                return
            }
            assistantDocument = live.copy(
                indexing = false,
                documentId = index.documentId,
                truncated = index.truncated,
            )
        }
        is IndexAssistantResult.Failed -> {
            assistantDocument = null
            status = askAiIndexFailureText(index.kind, strings, forwardedCopy = false)
        }
    }
}

@Composable
internal fun AskAiBanner(
    document: AssistantDocumentUi,
    strings: DesktopAskAiStrings,
    onDismiss: () -> Unit,
) {
    // Shows the indexing text while indexing and the asking text afterwards; the truncation note
    // is added on a new line only once indexing is done.
    val body = buildString {
        append(if (document.indexing) strings.indexing else strings.asking)
        if (!document.indexing && document.truncated) {
            append('\n').append(strings.truncated)
        }
    }
    // The test tags on the surface, text and button let UI tests find the banner parts.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("ask-ai-banner"),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = body,
                modifier = Modifier.weight(1f).testTag("ask-ai-banner-text"),
            )
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("ask-ai-banner-dismiss"),
            ) {
                Text(strings.close)
            }
        }
    }
}

/**
 * Each question operation gets a random UUID string as its key in askOps.
 */
internal fun newAskOperationKey(): String = UUID.randomUUID().toString()
