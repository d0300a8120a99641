// Stand-in for the app's backend (not the real server): media download, forwarding, and the
// assistant calls (contact profile/notes, image documents and questions, image overlay).
// The "assistant" is plain code that describes its input; it is no model.
package com.belneto.whatsappcompanion.stub

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_DOCUMENT_BYTES = 20 * 1024 * 1024

private fun proRequired(): Nothing = fail(402, "pro_required", "This feature needs a paid plan")

private fun imageSize(bytes: ByteArray): Pair<Int, Int>? =
    runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()?.let { it.width to it.height }

private fun StubState.aiJson(job: AiJob): JSONObject = JSONObject()
    .put("kind", job.kind).put("status", job.status).put("jobId", job.id)
    .put("statusUrl", "/v1/forward/" + (if (job.kind == "assistant") "assistant-results/${job.messageId}" else "ai-attachments/${job.id}"))

/** One step of a forwarded-attachment job: it finishes on its first poll and the assistant or bot answers. */
private fun StubState.advance(job: AiJob): AiJob {
    if (job.status != "processing") return job
    val user = users.getValue(job.userId)
    val chat = user.chats[job.chatId]
    val m = chat?.messages?.firstOrNull { it.id == job.messageId }
    if (chat == null || m == null) {
        job.status = "failed"
        return job
    }
    val size = m.media?.let { media[it.mediaId]?.bytes?.size }
    val what = if (size != null) "${m.type} (${media[m.media!!.mediaId]!!.mime}, $size bytes)" else "text \u201c${m.text.orEmpty()}\u201d"
    val sender = chat.botId?.let { user.bots[it]?.name } ?: "Assistant"
    addMessage(chat, "incoming", "text", "Received your forwarded $what.", sender, countUnread = false)
    job.status = "done"
    return job
}

/** The document-question form of POST /v1/chats/{id}/send: a question about an indexed document in the assistant chat. */
fun StubState.sendDocumentQuestion(user: User, chat: Chat, body: JSONObject, idempotencyKey: String?): Resp {
    if (!chat.isAssistant) fail(409, "assistant_document_wrong_chat", "Document questions go to the assistant chat")
    val doc = body.str("document_id")?.let { user.documents[it] } ?: fail(404, "document_not_found", "Document not found")
    if (doc.chatId != chat.id) fail(409, "assistant_document_wrong_chat", "Document belongs to another chat")
    val text = body.str("customText") ?: fail(400, "text_required", "Question text is required")
    val send = enqueueSend(user, chat, text.take(2000), idempotencyKey = idempotencyKey) { m ->
        m.assistantQa = JSONObject().put("protocol", 2).put("mode", "document").put("document_id", doc.id).put("state", "pending")
    }
    log("document question ${send.id} about ${doc.id}")
    return ok(sendJson(send), 201)
}

fun Router.mediaAssistantRoutes(s: StubState) {
    get("/v1/media/{id}") { req ->
        val stored = s.media[req.param("id")]
            ?: throw ApiError(404, JSONObject().put("error", "Media not found"))
        val visible = req.me.chats.values.any { c -> c.messages.any { it.media?.mediaId == stored.id } }
        if (!visible) throw ApiError(404, JSONObject().put("error", "Chat not found"))
        val bytes = stored.bytes
        val headers = mutableMapOf("Accept-Ranges" to "bytes", "Cache-Control" to "private, max-age=3600")
        stored.fileName?.let { headers["Content-Disposition"] = "inline; filename=\"${it.replace("\"", "")}\"" }
        val range = req.header("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        if (range != null && bytes.isNotEmpty()) {
            val (a, b) = range.destructured
            val start = if (a.isEmpty()) (bytes.size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0) else a.toInt()
            val end = if (a.isEmpty() || b.isEmpty()) bytes.size - 1 else minOf(b.toInt(), bytes.size - 1)
            if (start > end || start >= bytes.size) {
                return@get Resp(416, ByteArray(0), stored.mime, mapOf("Content-Range" to "bytes */${bytes.size}"))
            }
            headers["Content-Range"] = "bytes $start-$end/${bytes.size}"
            return@get Resp(206, bytes.copyOfRange(start, end + 1), stored.mime, headers)
        }
        // variant=thumb is answered with the same bytes: the stand-in makes no thumbnails.
        Resp(200, bytes, stored.mime, headers)
    }

    // ---- forwarding ----

    post("/v1/forward") { req ->
        val user = req.me
        val b = req.body
        val requestId = b.str("client_request_id")
        requestId?.let { user.forwardRequests[it] }?.let { return@post ok(it) }
        val sourceId = b.str("sourceMessageId") ?: b.str("source_message_id") ?: fail(400, "source_required", "sourceMessageId is required")
        val targets = b.optJSONArray("targetChatIds") ?: b.optJSONArray("target_chat_ids") ?: JSONArray()
        if (targets.length() == 0) fail(400, "targets_required", "Pick at least one target")
        if (targets.length() > 9) fail(400, "too_many_targets", "At most 9 targets")
        val (_, source) = s.findMessage(user, sourceId, b.str("history_context_chat_id"))
            ?: fail(404, "source_unavailable", "Source message not found")
        if (source.viewOnce) fail(400, "view_once_not_forwardable", "View-once messages cannot be forwarded")
        val note = b.str("note")?.trim()
        val results = JSONArray()
        for (i in 0 until targets.length()) {
            val targetId = targets.optString(i)
            val row = JSONObject().put("chatId", targetId)
            val target = user.chats[targetId]
            val mediaGone = source.media != null && s.media[source.media!!.mediaId] == null
            when {
                target == null -> row.put("ok", false).put("error", "target_chat_not_found")
                target.blocked || target.readOnly || !s.canSend(target) -> row.put("ok", false).put("error", "target_unreachable")
                mediaGone -> row.put("ok", false).put("error", "source_media_missing")
                else -> {
                    var text = source.text
                    val translate = b.optBoolean("translate_before_send") && target.channelType in setOf("whatsapp", "telegram")
                    if (translate && !text.isNullOrBlank()) text = s.translate(text, s.outgoingLanguage(target)).getString("translated_text")
                    val ref = source.media?.let { MediaRef(it.mediaId, it.type, it.fileName, text) }
                    val send = s.enqueueSend(user, target, text, if (source.type == "system") "text" else source.type, ref) {
                        it.payload = JSONObject().put("forwarded_from", source.id)
                    }
                    val sendIds = JSONArray().put(send.id)
                    row.put("ok", true).put("sendId", send.id).put("deliveredType", source.type)
                    if (translate) row.put("conversionReason", "translated")
                    if (note != null) {
                        val noteSend = s.enqueueSend(user, target, note)
                        row.put("noteSendId", noteSend.id)
                        sendIds.put(noteSend.id)
                    }
                    row.put("sendIds", sendIds)
                    if (target.isAssistant || target.botId != null) {
                        val job = AiJob(s.nextId("job"), if (target.isAssistant) "assistant" else "bot", user.id, target.id, send.id)
                        s.aiJobs[job.id] = job
                        row.put("ai", s.aiJson(job))
                    }
                }
            }
            results.put(row)
        }
        val response = JSONObject().put("results", results).put("client_request_id", requestId)
        requestId?.let { user.forwardRequests[it] = response }
        log("forward ${source.id} to ${targets.length()} target(s)")
        ok(response)
    }

    get("/v1/forward/eligibility") { req ->
        val id = req.queryParam("source_message_id") ?: fail(400, "source_required", "source_message_id is required")
        val (chat, m) = s.findMessage(req.me, id, req.queryParam("history_context_chat_id")) ?: fail(404, "source_unavailable", "Source message not found")
        val json = s.messageJson(chat, m)
        ok(JSONObject().put("forward_allowed", json.getBoolean("forward_allowed"))
            .put("forward_block_reason", json.opt("forward_block_reason")).put("source_kind", req.queryParam("source_kind") ?: "message")
            .put("source_message_id", id))
    }

    get("/v1/forward/assistant-results/{messageId}") { req ->
        val job = s.aiJobs.values.firstOrNull { it.messageId == req.param("messageId") && it.userId == req.me.id }
            ?: fail(404, "job_not_found", "No assistant result for this message")
        ok(JSONObject().put("ai", s.aiJson(s.advance(job))))
    }

    get("/v1/forward/ai-attachments/{jobId}") { req ->
        val job = s.aiJobs[req.param("jobId")]?.takeIf { it.userId == req.me.id } ?: fail(404, "job_not_found", "No such job")
        ok(s.aiJson(s.advance(job)))
    }

    // ---- contact profile and notes ----

    post("/v1/assistant/contacts/{chatId}/profile") { req ->
        val chat = s.chatOf(req.me, req.param("chatId"))
        val talk = chat.messages.filter { it.type != "system" }
        val incoming = talk.count { it.direction == "incoming" }
        val lastOutgoing = talk.lastOrNull { it.direction == "outgoing" }?.timestamp ?: ""
        val openQuestions = talk.filter { it.direction == "incoming" && it.text?.trim()?.endsWith("?") == true && it.timestamp > lastOutgoing }
            .map { "Answer: ${it.text!!.trim()}" }
        val summary = "${chat.remark ?: chat.title}: ${talk.size} messages ($incoming from them, ${talk.size - incoming} from you)" +
            (talk.lastOrNull()?.let { ", last on ${it.timestamp.take(10)}" } ?: "") +
            (if (chat.notes.isNotEmpty()) ". Notes: ${chat.notes.joinToString("; ")}" else "") + "."
        ok(JSONObject().put("profile_summary", summary).put("follow_ups", JSONArray(openQuestions + chat.notes.map { "Note: $it" }))
            .put("generated_at", s.stamp()).put("stale", false).put("memory_enabled", chat.rememberEnabled))
    }

    post("/v1/assistant/contacts/{chatId}/notes") { req ->
        val chat = s.chatOf(req.me, req.param("chatId"))
        val content = req.body.str("content")?.trim() ?: fail(400, "content_required", "Note text is required")
        chat.notes += content.take(1000)
        ok(JSONObject().put("ok", true).put("note_count", chat.notes.size))
    }

    // ---- documents and questions in the assistant chat ----

    post("/v1/assistant/{chatId}/document") { req ->
        val user = req.me
        val chat = s.chatOf(user, req.param("chatId"))
        if (!user.paid) proRequired()
        val messageId = req.body.str("message_id") ?: fail(400, "message_id_required", "message_id is required")
        val m = chat.messages.firstOrNull { it.id == messageId } ?: fail(404, "document_message_not_found", "Message not found in this chat")
        val ref = m.media ?: fail(422, "no_extractable_text", "The message has no attachment")
        val stored = s.media[ref.mediaId] ?: fail(404, "document_not_found", "The attachment is no longer stored")
        if (stored.bytes.size > MAX_DOCUMENT_BYTES) fail(413, "document_file_too_large", "Documents are limited to 20 MB")
        val size = if (stored.mime.startsWith("image/")) imageSize(stored.bytes) else null
        val readable = size != null || stored.mime == "application/pdf" || stored.mime.startsWith("text/")
        if (!readable) fail(415, "unsupported_document_type", "Unsupported document type ${stored.mime}")
        val doc = Document(s.nextId("doc"), chat.id, messageId, ref.fileName ?: "${ref.type}-$messageId", stored.mime, stored.bytes.size,
            size?.first, size?.second)
        user.documents[doc.id] = doc
        log("indexed ${doc.id} (${doc.mime}, ${doc.size} bytes) for ${user.email}")
        ok(JSONObject().put("document_id", doc.id).put("truncated", false).put("source_message_id", messageId)
            .put("name", doc.name).put("mime_type", doc.mime).put("size_bytes", doc.size), 201)
    }

    get("/v1/assistant/{chatId}/document-qa-capabilities") { req ->
        val chat = s.chatOf(req.me, req.param("chatId"))
        if (!chat.isAssistant) fail(404, "not_assistant_chat", "Not an assistant chat")
        ok(JSONObject().put("protocol", 2).put("modes", JSONArray().put("document")))
    }

    post("/v1/assistant/{chatId}/document-qa") { req ->
        val user = req.me
        val chat = s.chatOf(user, req.param("chatId"))
        val b = req.body
        val doc = b.str("document_id")?.let { user.documents[it] }?.takeIf { it.chatId == chat.id }
            ?: fail(404, "document_not_found", "Document not found")
        val question = chat.messages.firstOrNull { it.id == b.str("user_message_id") }
            ?: fail(404, "document_question_not_found", "Question message not found")
        val qa = question.assistantQa ?: fail(400, "document_qa_binding_missing", "The message is not a document question")
        if (qa.optString("document_id") != doc.id) fail(400, "document_qa_binding_mismatch", "The question is about another document")
        val answered = qa.str("answer_message_id")?.let { id -> chat.messages.firstOrNull { it.id == id } }
        if (answered != null) {
            return@post ok(JSONObject().put("message_id", answered.id).put("user_message_id", question.id).put("text", answered.text))
        }
        if (!question.qaAsked) {
            question.qaAsked = true
            return@post ok(JSONObject().put("status", "pending").put("retry_after_seconds", 1), 202)
        }
        s.consume(user, "assistant")
        val asked = b.str("question") ?: question.text.orEmpty()
        val dims = if (doc.width != null) ", ${doc.width}x${doc.height} pixels" else ""
        val text = "You asked \u201c$asked\u201d about \u201c${doc.name}\u201d (${doc.mime}, ${doc.size} bytes$dims). " +
            "This stand-in only knows the file's name, type and size."
        val answer = s.addMessage(chat, "incoming", "text", text, "Assistant", countUnread = false)
        qa.put("state", "done").put("answer_message_id", answer.id)
        ok(JSONObject().put("message_id", answer.id).put("user_message_id", question.id).put("text", text), 201)
    }

    post("/v1/assistant/{chatId}/image-overlay") { req ->
        val user = req.me
        val chat = s.chatOf(user, req.param("chatId"))
        if (!user.paid) proRequired()
        val messageId = req.body.str("message_id") ?: fail(400, "message_id_required", "message_id is required")
        val m = chat.messages.firstOrNull { it.id == messageId } ?: fail(404, "message_not_found", "Message not found")
        val ref = m.media ?: fail(415, "unsupported_media", "The message has no image")
        val stored = s.media[ref.mediaId] ?: throw ApiError(404, JSONObject().put("error", "Media not found"))
        if (stored.bytes.size > MAX_DOCUMENT_BYTES) fail(413, "image_too_large", "Images are limited to 20 MB")
        val (w, h) = imageSize(stored.bytes) ?: fail(415, "unsupported_media", "Not a readable image")
        val original = "Image ${w}x$h, ${stored.bytes.size} bytes"
        val block = JSONObject().put("box_2d", JSONArray(listOf(0, 0, 1000, 1000))).put("original", original)
            .put("translated", "[${s.readingLanguage(chat)}] $original")
        ok(JSONObject().put("blocks", JSONArray().put(block)).put("width", w).put("height", h))
    }
}
