/*
 * Sends staging chats to the history-staging endpoint in batches. partitionStagingBatches first
 * splits the chats so that no batch exceeds a message cap. stageTelegramHistory then posts the
 * batches one after another, with bodies built by buildStagingRequestBody, and adds up the counts
 * each response reports. Any failure aborts the remaining batches, and batches already posted stay
 * sent.
 */
package com.belneto.whatsappcompanion

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/** Maximum number of messages sent in a single staging request. */
const val TELEGRAM_STAGING_MAX_MESSAGES_PER_BATCH = 2000

/**
 * Splits [chats] into batches for POST /v1/sessions/<id>/history-staging,
 * capping the total message count per POST. A chat larger than the cap is
 * split across consecutive batches; chats without messages don't count
 * towards the cap.
 */
fun partitionStagingBatches(
    chats: List<TelegramStagingChat>,
    maxMessagesPerBatch: Int = TELEGRAM_STAGING_MAX_MESSAGES_PER_BATCH,
): List<List<TelegramStagingChat>> {
    // With a cap of zero, room would stay 0 and flush would never clear anything, so the loop
    // below would never end.
    require(maxMessagesPerBatch > 0) { "maxMessagesPerBatch must be positive." }

    val batches = mutableListOf<List<TelegramStagingChat>>()
    var current = mutableListOf<TelegramStagingChat>()
    var currentMessageCount = 0

    // flush does nothing on an empty batch, so the final call never adds an empty list.
    fun flush() {
        if (current.isNotEmpty()) {
            batches.add(current)
            current = mutableListOf()
            currentMessageCount = 0
        }
    }

    for (chat in chats) {
        // A chat with no messages joins the current batch without using up room; if every chat is
        // empty, they all end up in one batch.
        if (chat.messages.isEmpty()) {
            current.add(chat)
            continue
        }
        var offset = 0
        while (offset < chat.messages.size) {
            val room = maxMessagesPerBatch - currentMessageCount
            // A full batch is flushed, and the loop then retries the same offset with a fresh
            // count.
            if (room == 0) {
                flush()
                continue
            }
            // Example with a cap of 2000 and chats of 1500 and 1200 messages: the first batch
            // holds 1500 plus messages 0–499 of the second chat, and the second batch holds
            // messages 500–1199.
            val take = minOf(room, chat.messages.size - offset)
            // A chat that fits whole is reused as is; otherwise copy gets a subList view covering
            // this slice.
            val part = if (offset == 0 && take == chat.messages.size) chat
                else chat.copy(messages = chat.messages.subList(offset, offset + take))
            current.add(part)
            currentMessageCount += take
            offset += take
        }
    }
    flush()
    return batches
}

/**
 * Sends exported [chats] to POST /v1/sessions/<sessionId>/history-staging in
 * batches from [partitionStagingBatches], returning the batch count and the
 * staged/imported counts summed across all batches. A count is null when no
 * response reported it. Throws [TelegramStorageQuotaException] on a 409
 * storage_quota_exceeded response.
 */
fun stageTelegramHistory(
    config: AuthConfig,
    sessionId: String,
    chats: List<TelegramStagingChat>,
): TelegramStageResult {
    if (!config.hasCredentials) error("Not signed in")
    val trimmedSessionId = sessionId.trim()
    require(trimmedSessionId.isNotEmpty()) { "Session ID is required." }
    require(chats.isNotEmpty()) { "Nothing to stage." }
    // URLEncoder encodes spaces as "+" form-style, while a literal "+" becomes %2B; replacing "+"
    // therefore turns only spaces into %20, so "a b" becomes "a%20b".
    val encodedSessionId = URLEncoder.encode(trimmedSessionId, StandardCharsets.UTF_8).replace("+", "%20")

    val batches = partitionStagingBatches(chats)
    var totalStaged = 0
    var totalImported = 0
    var sawStaged = false
    var sawImported = false
    for (batch in batches) {
        val response =
            SharedHttp.postJsonWithStatus(
                config,
                path = "/v1/sessions/$encodedSessionId/history-staging",
                body = buildStagingRequestBody(batch),
                timeoutMillis = 120_000,
            )
        // The quota case is checked before the generic status check. A 409 with any other code
        // falls through to the HTTP error below.
        if (response.statusCode == 409 && response.body.optString("code") == "storage_quota_exceeded") {
            throw TelegramStorageQuotaException(
                TelegramStorageQuota(
                    limitBytes = response.body.optLong("limit_bytes"),
                    currentBytes = response.body.optLong("current_bytes"),
                    projectedBytes = response.body.optLong("projected_bytes"),
                ),
            )
        }
        if (response.statusCode !in 200..299) {
            error("HTTP ${response.statusCode}: ${stagingErrorMessage(response.body)}")
        }
        // Counts add up across batches only from responses that contain the key; for example,
        // staged values of 2000 and 700 give 2700, and if no response has the key the result is
        // null.
        if (response.body.has("staged")) {
            totalStaged += response.body.optInt("staged")
            sawStaged = true
        }
        if (response.body.has("imported")) {
            totalImported += response.body.optInt("imported")
            sawImported = true
        }
    }
    return TelegramStageResult(
        batches = batches.size,
        stagedMessages = if (sawStaged) totalStaged else null,
        importedMessages = if (sawImported) totalImported else null,
    )
}

private fun buildStagingRequestBody(chats: List<TelegramStagingChat>): String {
    val chatsArray = JSONArray()
    for (chat in chats) {
        val messagesArray = JSONArray()
        for (message in chat.messages) {
            messagesArray.put(
                JSONObject()
                    .put("external_message_id", message.externalMessageId)
                    .put("from_me", message.fromMe)
                    .put("message_timestamp", message.messageTimestampIso)
                    .put("raw_json", message.rawJson)
                    // No media file information is sent; these fields are always null.
                    .put("media_file_path", JSONObject.NULL)
                    .put("media_mime_type", JSONObject.NULL)
                    .put("media_file_size", JSONObject.NULL),
            )
        }
        chatsArray.put(
            JSONObject()
                .put("external_chat_id", chat.externalChatId)
                .put("chat_type", chat.chatType)
                .put("is_broadcast", chat.isBroadcast)
                .put("title", chat.title ?: JSONObject.NULL)
                .put("messages", messagesArray),
        )
    }
    return JSONObject().put("chats", chatsArray).toString()
}

/**
 * The first of "message", "error" or "detail" found in the error body is used.
 */
private fun stagingErrorMessage(body: JSONObject): String =
    body.optionalString("message")
        ?: body.optionalString("error")
        ?: body.optionalString("detail")
        ?: "Request failed"
