// Stand-in for the app's backend (not the real server): chats, their settings, categories,
// contacts, messages, sending, pins, translation/transcription, and the /stub chat controls.
package com.belneto.whatsappcompanion.stub

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_MEDIA_BYTES = 64 * 1024 * 1024

private fun StubState.settingsItem(chat: Chat): JSONObject = JSONObject()
    .put("chat_id", chat.id).put("notifications_muted", chat.muted).put("is_pinned", chat.pinned)
    .put("is_blocked", chat.blocked).put("is_hidden", chat.hidden).put("share_read_typing_status", chat.shareReadTyping)
    .put("disappearing_messages_enabled", chat.disappearing).put("contact_gender", chat.contactGender ?: JSONObject.NULL)
    .put("remember_enabled", chat.rememberEnabled)

/** Newest-last page of [list] older than the `before` cursor (a message timestamp). */
private fun StubState.messagePage(chat: Chat, list: List<Message>, req: Req): JSONObject {
    val limit = req.queryInt("limit", 100, 1, 100)
    val before = req.queryParam("before")?.let { b -> isoToMillis(b)?.let(::iso) ?: b }
    val older = if (before == null) list else list.filter { it.timestamp < before }
    val page = older.takeLast(limit)
    val json = JSONObject().put("items", JSONArray(page.map { messageJson(chat, it) }))
    if (older.size > page.size) json.put("next_cursor", page.first().timestamp)
    return json
}

private fun StubState.categoriesOf(chat: Chat): JSONObject {
    if (!canCategorize(chat)) fail(422, "chat_not_categorizable", "This chat cannot be categorized")
    return JSONObject().put("chat_id", chat.id).put("category_ids", JSONArray(chat.categoryIds.toList())).put("can_categorize", true)
}

private fun StubState.floreContacts(user: User): List<JSONObject> {
    val list = ArrayList<JSONObject>()
    list += JSONObject().put("id", "fc-$ASSISTANT_PEER_ID").put("user_id", user.id).put("peer_user_id", ASSISTANT_PEER_ID)
        .put("peer_display_name", "Assistant").put("peer_bio", "Answers questions about images and chats")
        .put("remark", user.floreRemarks[ASSISTANT_PEER_ID]).put("flore_chat_id", ASSISTANT_CHAT_ID)
    for (chat in user.chats.values) {
        val peer = chat.peerUserId?.let { users[it] } ?: continue
        list += JSONObject().put("id", "fc-${peer.id}").put("user_id", user.id).put("peer_user_id", peer.id)
            .put("peer_flore_id", peer.floreId).put("peer_display_name", peer.displayName)
            .put("peer_bio", "").put("remark", user.floreRemarks[peer.id]).put("flore_chat_id", chat.id)
    }
    return list
}

/** `/stub` calls name the chat by id; `email`/`user` picks the owner when several users hold that id. */
private fun StubState.stubChat(req: Req): Chat {
    val id = req.param("chatId")
    val owner = (req.body.str("email") ?: req.body.str("user") ?: req.queryParam("email"))?.let { findUser(it) ?: fail(404, "user_not_found", "No such user") }
    if (owner != null) return chatOf(owner, id)
    val holders = users.values.filter { it.chats.containsKey(id) }
    return when (holders.size) {
        0 -> chatNotFound()
        1 -> holders[0].chats.getValue(id)
        else -> fail(409, "ambiguous_chat", "Several users have chat $id; pass \"email\"")
    }
}

/** Bytes for an incoming media message when the control call gives none. */
private fun generatedMedia(type: String, text: String?): Pair<ByteArray, String> = when (type) {
    "image", "sticker" -> {
        // Only the image/sticker branch yields a decodable file, a real 320x200 PNG gradient. The
        // audio and video branches fill the buffer with a repeating counter that starts at zero.
        // Those bytes are neither an Ogg nor an MP4 stream, so only their length and MIME type
        // look like real media, and a player given them will not decode them.
        val image = java.awt.image.BufferedImage(320, 200, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 320) for (y in 0 until 200) image.setRGB(x, y, ((x * 255 / 320) shl 16) or ((y * 255 / 200) shl 8) or 0x60)
        val out = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.write(image, "png", out)
        out.toByteArray() to "image/png"
    }
    "audio", "voice", "ptt" -> ByteArray(4096) { (it % 251).toByte() } to "audio/ogg"
    "video" -> ByteArray(8192) { (it % 241).toByte() } to "video/mp4"
    else -> (text ?: "document").toByteArray() to "text/plain"
}

fun Router.chatRoutes(s: StubState) {
    get("/v1/chats") { req ->
        val user = req.me
        val limit = req.queryInt("limit", 100, 1, 100)
        val offset = req.queryInt("offset", 0, 0, Int.MAX_VALUE)
        val categoryId = req.queryParam("category_id")
        val includeHidden = req.queryFlag("include_hidden")
        val scope = JSONObject().put("visibility", if (includeHidden) "all" else "visible")
        if (categoryId != null && s.categories.none { it.id == categoryId }) {
            return@get ok(JSONObject().put("items", JSONArray()).put("completeness",
                JSONObject().put("complete", false).put("reason", "unauthorized_category").put("scope", scope)))
        }
        val all = user.chats.values
            .filter { (includeHidden || !it.hidden) && (req.queryFlag("include_takeover") || !it.takeover) }
            .filter { categoryId == null || categoryId in it.categoryIds }
            .sortedWith(compareByDescending<Chat> { it.pinned }.thenByDescending { s.lastActivity(it) })
        val page = all.drop(offset).take(limit)
        val more = offset + page.size < all.size
        val completeness = JSONObject().put("complete", offset == 0 && !more).put("scope", scope)
            .put("reason", if (categoryId != null) "filtered" else if (more || offset > 0) "paged" else null)
        val json = JSONObject().put("items", JSONArray(page.map(s::chatJson))).put("completeness", completeness).put("total", all.size)
        if (more) json.put("next_cursor", (offset + page.size).toString())
        ok(json)
    }

    get("/v1/chats/{id}") { req -> ok(s.chatJson(s.chatOf(req.me, req.param("id")))) }

    patch("/v1/chats/{id}/settings") { req ->
        val chat = s.chatOf(req.me, req.param("id"))
        val b = req.body
        b.bool("notifications_muted")?.let { chat.muted = it }
        b.bool("is_pinned")?.let { chat.pinned = it }
        b.bool("is_blocked")?.let { chat.blocked = it }
        b.bool("is_hidden")?.let { chat.hidden = it }
        b.bool("share_read_typing_status")?.let { chat.shareReadTyping = it }
        b.bool("disappearing_messages_enabled")?.let { chat.disappearing = it }
        b.bool("remember_enabled")?.let { chat.rememberEnabled = it }
        if (b.has("contact_gender")) chat.contactGender = b.str("contact_gender")
        if (b.bool("clear_messages") == true) {
            chat.messages.clear()
            chat.unreadCount = 0
        }
        log("chat ${chat.id} settings: ${b.keySet().sorted().joinToString()}")
        ok(JSONObject().put("item", s.settingsItem(chat)))
    }

    put("/v1/chats/{id}/preferences") { req ->
        val chat = s.chatOf(req.me, req.param("id"))
        req.body.str("reading_language")?.let { chat.readingLanguage = it }
        req.body.str("outgoing_language")?.let { chat.outgoingLanguage = it }
        req.body.bool("auto_translate_audio")?.let { chat.autoTranslateAudio = it }
        req.body.bool("auto_translate_text")?.let { chat.autoTranslateText = it }
        ok(JSONObject().put("ok", true).put("item", s.chatJson(chat)))
    }

    get("/v1/chats/{id}/tone") { req ->
        val chat = s.chatOf(req.me, req.param("id"))
        ok(JSONObject().put("defaultTone", chat.tone).put("availableTones", JSONArray(TONES)))
    }

    put("/v1/chats/{id}/tone") { req ->
        val chat = s.chatOf(req.me, req.param("id"))
        val tone = req.body.optString("tone", "").trim()
        if (tone.length > 64) fail(400, "invalid_tone", "Tone is too long")
        chat.tone = tone
        ok(JSONObject().put("defaultTone", chat.tone))
    }

    put("/v1/chats/{id}/contact-remark") { req ->
        val chat = s.chatOf(req.me, req.param("id"))
        chat.remark = req.body.str("remark")?.trim()
        ok(JSONObject().put("ok", true).put("remark", chat.remark ?: JSONObject.NULL))
    }

    post("/v1/chats/{id}/report") { req ->
        val chat = s.chatOf(req.me, req.param("id"))
        val reason = req.body.str("reason") ?: fail(400, "reason_required", "A reason is required")
        val report = JSONObject().put("id", s.nextId("rep")).put("reason", reason).put("details", req.body.str("details"))
            .put("at", s.stamp())
        chat.reports += report
        if (req.body.bool("block_chat") == true) chat.blocked = true
        log("chat ${chat.id} reported ($reason)${if (chat.blocked) ", blocked" else ""}")
        ok(JSONObject().put("ok", true).put("report_id", report.getString("id")).put("is_blocked", chat.blocked))
    }

    post("/v1/chats/{id}/mark-read") { req ->
        val chat = s.chatOf(req.me, req.param("id"))
        val now = s.stamp()
        chat.messages.filter { it.direction == "incoming" && it.readAt == null }.forEach { it.readAt = now }
        chat.unreadCount = 0
        ok(JSONObject().put("ok", true).put("unread_count", 0))
    }

    get("/v1/chats/{id}/live") { req ->
        val chat = s.chatOf(req.me, req.param("id"))
        val limit = req.queryInt("limit", 100, 1, 100)
        val after = req.queryParam("after")?.let { a -> isoToMillis(a)?.let(::iso) ?: a }
        val fresh = if (after == null) chat.messages.takeLast(limit) else chat.messages.filter { it.timestamp > after }.take(limit)
        val lastIncoming = chat.messages.lastOrNull { it.direction == "incoming" }?.timestamp?.let(::isoToMillis)
        val age = lastIncoming?.let { (s.nowMillis() - it).coerceAtLeast(0) }
        val online = age != null && age < 120_000
        ok(JSONObject().put("new_messages", JSONArray(fresh.map { s.messageJson(chat, it) }))
            .put("peer_presence", JSONObject().put("state", if (online) "available" else "unavailable").put("age_ms", age?.coerceAtMost(Int.MAX_VALUE.toLong())))
            .put("peer_online", online)
            .put("peer_read_up_to", JSONObject().put("read_at", chat.peerReadAt ?: JSONObject.NULL))
            .put("unread_count", chat.unreadCount))
    }

    // ---- categories ----

    get("/v1/categories") { req ->
        val lang = req.queryParam("lang")?.lowercase()?.take(2)
        val items = s.categories.sortedBy { it.sortOrder }.map { c ->
            JSONObject().put("id", c.id).put("name", lang?.let { c.names[it] } ?: c.name).put("sort_order", c.sortOrder)
        }
        ok(JSONObject().put("items", JSONArray(items)))
    }

    get("/v1/chats/{id}/categories") { req -> ok(s.categoriesOf(s.chatOf(req.me, req.param("id")))) }

    put("/v1/chats/{id}/categories") { req ->
        val chat = s.chatOf(req.me, req.param("id"))
        s.categoriesOf(chat)
        val ids = req.body.optJSONArray("category_ids") ?: fail(400, "category_ids_required", "category_ids is required")
        chat.categoryIds.clear()
        for (i in 0 until ids.length()) ids.optString(i).takeIf { id -> s.categories.any { it.id == id } }?.let(chat.categoryIds::add)
        ok(s.categoriesOf(chat))
    }

    // ---- Flore contacts, self chat, groups ----

    get("/v1/flore/contacts") { req -> ok(JSONObject().put("items", JSONArray(s.floreContacts(req.me)))) }

    put("/v1/flore/contacts/{peerUserId}/remark") { req ->
        val user = req.me
        val peer = req.param("peerUserId")
        if (s.floreContacts(user).none { it.getString("peer_user_id") == peer }) fail(404, "contact_not_found", "No such contact")
        val remark = req.body.str("remark")?.trim()
        if (remark == null) user.floreRemarks.remove(peer) else user.floreRemarks[peer] = remark
        user.chats.values.filter { it.peerUserId == peer }.forEach { it.remark = remark }
        ok(JSONObject().put("ok", true).put("remark", remark ?: JSONObject.NULL))
    }

    post("/v1/flore/self-chat") { req ->
        val user = req.me
        val id = "flore:self:${user.floreId}"
        val chat = user.chats.getOrPut(id) {
            Chat(id, user.id, "flore", "dm", "Notes to self").also {
                it.isSelfChat = true
                it.externalChatId = id
                it.createdAt = s.stamp()
            }
        }
        ok(JSONObject().put("chat", s.chatJson(chat)))
    }

    get("/v1/flore/groups/{gid}") { req ->
        val chat = req.me.chats.values.firstOrNull { it.groupId == req.param("gid") }
            ?: throw ApiError(404, JSONObject().put("error", "Group not found").put("code", "group_not_found"))
        ok(JSONObject().put("group", JSONObject().put("id", chat.groupId).put("name", chat.title).put("role", chat.groupRole)
            .put("permissions", JSONObject().put("can_pin_messages", chat.groupCanPin))))
    }

    // ---- messages and sending ----

    get("/v1/chats/{id}/messages") { req ->
        val chat = s.chatOf(req.me, req.param("id"))
        ok(s.messagePage(chat, chat.messages, req))
    }

    get("/v1/chats/{id}/merged-history") { req ->
        val chat = s.chatOf(req.me, req.param("id"))
        val session = s.sessions[chat.sessionId]
        val segment = JSONObject().put("session_id", chat.sessionId).put("number", session?.phone?.let { "+$it" })
            .put("is_current", true).put("is_banned", false).put("message_count", chat.messages.size)
        ok(s.messagePage(chat, chat.messages, req).put("segments", JSONArray().put(segment)))
    }

    post("/v1/chats/{id}/send") { req ->
        val user = req.me
        val chat = s.chatOf(user, req.param("id"))
        val b = req.body
        if (chat.readOnly) fail(403, "chat_read_only", "This chat is read-only")
        if (chat.blocked) fail(403, "chat_blocked", "Unblock this chat to send messages")
        val idempotencyKey = b.str("idempotencyKey")
        chat.sends.firstOrNull { idempotencyKey != null && it.idempotencyKey == idempotencyKey }?.let { return@post ok(s.sendJson(it)) }
        if (b.str("assistant_mode") == "document") return@post s.sendDocumentQuestion(user, chat, b, idempotencyKey)
        val send = when {
            b.has("mediaBase64") -> {
                val type = (b.str("messageType") ?: "document").lowercase().let { if (it == "voice" || it == "ptt") "audio" else it }
                if (type !in setOf("image", "video", "audio", "document", "sticker")) fail(400, "unsupported_message_type", "Unsupported messageType")
                val bytes = runCatching { Base64.getMimeDecoder().decode(b.getString("mediaBase64")) }.getOrNull()
                    ?.takeIf { it.isNotEmpty() } ?: fail(400, "invalid_media", "mediaBase64 is not valid base64 data")
                if (bytes.size > MAX_MEDIA_BYTES) fail(413, "media_too_large", "Media is larger than 64 MB")
                val caption = b.str("caption")?.take(2000)
                val stored = Media(s.nextId("md"), bytes, b.str("mediaMimeType") ?: "application/octet-stream", b.str("mediaFileName"))
                s.media[stored.id] = stored
                s.enqueueSend(user, chat, caption, type, MediaRef(stored.id, type, stored.fileName, caption), idempotencyKey)
            }
            b.has("replyId") -> {
                val candidates = user.replies[b.optString("replyId")] ?: fail(404, "reply_not_found", "Unknown replyId")
                val index = b.optInt("candidateIndex", 1)
                val text = candidates.getOrNull(if (index <= 0) 0 else index - 1) ?: fail(400, "invalid_candidate", "No such candidate")
                s.enqueueSend(user, chat, text, idempotencyKey = idempotencyKey)
            }
            else -> {
                val text = b.optString("customText", "")
                if (text.isBlank()) fail(400, "text_required", "Message text is required")
                if (text.length > 2000) fail(400, "text_too_long", "Messages are limited to 2000 characters")
                s.enqueueSend(user, chat, text, idempotencyKey = idempotencyKey)
            }
        }
        log("send ${send.id} to ${chat.id}: ${send.status}")
        ok(s.sendJson(send))
    }

    get("/v1/chats/{id}/sends") { req ->
        val user = req.me
        val chat = s.chatOf(user, req.param("id"))
        chat.sends.filter { it.status == "pending" }.forEach { s.settleSend(user, chat, it) }
        val limit = req.queryInt("limit", 20, 1, 100)
        ok(JSONObject().put("sends", JSONArray(chat.sends.asReversed().take(limit).map(s::sendJson))))
    }

    post("/v1/chats/{id}/reply") { req ->
        val user = req.me
        val chat = s.chatOf(user, req.param("id"))
        val intent = req.body.str("intent")?.trim() ?: fail(400, "intent_required", "An intent is required")
        // Replies are billed in AI points (X-Flore-Reply-Billing); the client reads ai_points_exhausted.
        if (s.usedCount(user, "assistant") >= s.usageLimit(user, "assistant")) fail(402, "ai_points_exhausted", "AI points used up")
        s.consume(user, "assistant")
        val last = chat.messages.lastOrNull { it.direction == "incoming" && !it.text.isNullOrBlank() }
        val quote = last?.text?.let { if (it.length > 60) it.take(57) + "..." else it }
        val tone = chat.tone.ifBlank { "neutral" }
        val texts = listOf(
            intent.replaceFirstChar { it.uppercase() },
            if (quote != null) "About \u201c$quote\u201d: $intent" else "$intent \u2014 what do you think?",
            when (tone) {
                "formal", "polite" -> "Hello ${chat.remark ?: chat.title}, $intent. Kind regards."
                "concise" -> intent.split(' ').take(6).joinToString(" ")
                else -> "Hi ${chat.remark ?: chat.title}! $intent"
            },
        )
        val replyId = s.nextId("rp")
        user.replies[replyId] = texts
        val reading = s.readingLanguage(chat)
        val candidates = texts.mapIndexed { i, text ->
            JSONObject().put("replyId", replyId).put("index", i + 1).put("text", text)
                .put("translation", "[$reading] $text")
                .put("rationale", if (quote != null) "Answers the last message \u201c$quote\u201d in a $tone tone" else "States your intent in a $tone tone")
        }
        ok(JSONObject().put("replyId", replyId).put("intent", intent).put("tone", tone).put("candidates", JSONArray(candidates)))
    }

    post("/v1/translate") { req ->
        val text = req.body.str("text") ?: fail(400, "text_required", "text is required")
        if (text.length > 5000) fail(400, "text_too_long", "At most 5000 characters")
        val target = req.body.str("target_language") ?: fail(400, "target_language_required", "target_language is required")
        s.consume(req.me, "translation")
        val result = s.translate(text, target)
        ok(JSONObject().put("translated_text", result.getString("translated_text"))
            .put("detected_language", req.body.str("source_language") ?: detectLanguage(text)).put("target_language", target))
    }

    post("/v1/messages/{id}/transcribe") { req ->
        val (_, m) = s.findMessage(req.me, req.param("id")) ?: fail(404, "message_not_found", "Message not found")
        val ref = m.media ?: fail(422, "not_audio", "Only voice and audio messages can be transcribed")
        val stored = s.media[ref.mediaId]
        if (ref.type != "audio" && stored?.mime?.startsWith("audio/") != true) {
            fail(422, "not_audio", "Only voice and audio messages can be transcribed")
        }
        if (stored == null) throw ApiError(404, JSONObject().put("error", "Media not found"))
        if (ref.transcriptionText == null || req.body.bool("refresh") == true) {
            ref.transcriptionText = "transcribed ${stored.bytes.size} bytes of ${stored.mime}"
            ref.transcriptionStatus = "transcribed"
        }
        ok(JSONObject().put("status", "transcribed").put("transcription_text", ref.transcriptionText)
            .put("source_language", "en").put("message_id", m.id))
    }

    post("/v1/messages/{id}/translate") { req ->
        val user = req.me
        val (chat, m) = s.findMessage(user, req.param("id")) ?: fail(404, "message_not_found", "Message not found")
        val text = m.text?.takeIf { it.isNotBlank() } ?: return@post ok(JSONObject().put("status", "no_text"))
        val model = req.body.str("model")
        when {
            model != null -> m.modelIndex = TRANSLATION_MODELS.indexOf(model).takeIf { it >= 0 } ?: fail(400, "unknown_model", "Unknown model")
            req.body.bool("next_model") == true -> m.modelIndex++
        }
        s.consume(user, "translation")
        val t = s.translate(text, s.readingLanguage(chat), m.modelIndex)
        ok(JSONObject().put("translated_text", t.getString("translated_text")).put("target_language", t.getString("target_language"))
            .put("status", t.getString("translation_status")).put("model", t.getString("model")))
    }

    // ---- pins ----

    get("/v1/chats/{id}/pinned-messages") { req ->
        val chat = s.chatOf(req.me, req.param("id"))
        val pinned = chat.messages.filter { it.isPinned }.asReversed()
        val limit = req.queryInt("limit", 100, 1, 100)
        val before = req.queryParam("before")
        val candidates = if (before == null) pinned else pinned.filter { it.timestamp < before }
        val page = candidates.take(limit)
        val json = JSONObject().put("items", JSONArray(page.map { s.messageJson(chat, it) })).put("total_count", pinned.size)
        if (candidates.size > page.size) json.put("next_cursor", page.last().timestamp)
        ok(json)
    }

    post("/v1/chats/{chatId}/messages/{messageId}/pin") { req ->
        val chat = s.chatOf(req.me, req.param("chatId"))
        val m = chat.messages.firstOrNull { it.id == req.param("messageId") } ?: fail(404, "message_not_found", "Message not found")
        if (chat.groupId != null && !chat.groupCanPin) fail(403, "pin_not_allowed", "Only group admins can pin messages")
        if (m.type == "system") fail(400, "cannot_pin_system_message", "System messages cannot be pinned")
        val pinned = req.body.bool("pinned") ?: fail(400, "pinned_required", "pinned is required")
        if (m.isPinned != pinned) {
            m.isPinned = pinned
            val event = if (pinned) "message_pinned" else "message_unpinned"
            val note = s.addMessage(chat, "outgoing", "system", if (pinned) "You pinned a message" else "You unpinned a message", countUnread = false)
            note.payload = JSONObject().put("system_event", event).put("message_id", m.id)
            log("chat ${chat.id}: $event ${m.id}")
        }
        ok(JSONObject().put("is_pinned", m.isPinned).put("message_id", m.id))
    }

    // ---- /stub controls: what the other side does ----

    post("/stub/chats", auth = false) { req ->
        val ref = req.body.str("email") ?: req.body.str("user") ?: fail(400, "user_required", "Pass \"email\" or \"user\"")
        val user = s.findUser(ref) ?: fail(404, "user_not_found", "No such user")
        val chat = s.createChat(user, req.body)
        log("chat ${chat.id} (${chat.channelType}/${chat.chatType}) \"${chat.title}\" created for ${user.email}")
        ok(JSONObject().put("chat", s.chatJson(chat)), 201)
    }

    post("/stub/chats/{chatId}/incoming", auth = false) { req ->
        val chat = s.stubChat(req)
        val b = req.body
        val type = b.str("message_type")?.lowercase() ?: "text"
        val text = b.str("text")
        if (type == "text" && text == null) fail(400, "text_required", "text is required")
        if (chat.blocked) {
            log("incoming message to blocked chat ${chat.id} dropped")
            return@post ok(JSONObject().put("delivered", false).put("reason", "chat_blocked"))
        }
        val sender = b.str("sender_name") ?: if (chat.chatType == "group") "Group member" else chat.title
        val m = s.addMessage(chat, "incoming", type, text, sender)
        // System events (calls, group changes) and contact cards carry their fields in the payload.
        b.optJSONObject("payload")?.let { m.payload = it }
        if (type != "text" && type != "system" && type != "contact" && type != "contacts") {
            val (bytes, mime) = b.str("media_base64")?.let { encoded ->
                val decoded = runCatching { Base64.getMimeDecoder().decode(encoded) }.getOrNull()
                    ?: fail(400, "invalid_media", "media_base64 is not valid base64 data")
                decoded to (b.str("mime_type") ?: "application/octet-stream")
            } ?: generatedMedia(type, text)
            val stored = Media(s.nextId("md"), bytes, mime, b.str("file_name"))
            s.media[stored.id] = stored
            m.media = MediaRef(stored.id, type, stored.fileName, text)
        }
        if (chat.hidden) chat.hidden = false
        log("incoming ${m.type} in ${chat.id} from $sender; unread ${chat.unreadCount}")
        ok(JSONObject().put("delivered", true).put("message", s.messageJson(chat, m)))
    }

    post("/stub/chats/{chatId}/read", auth = false) { req ->
        val chat = s.stubChat(req)
        val now = s.stamp()
        val read = chat.messages.filter { it.direction == "outgoing" && it.readAt == null && it.sendStatus == "sent" }
        read.forEach {
            it.readAt = now
            it.sendStatus = "read"
        }
        chat.peerReadAt = now
        log("peer read ${read.size} message(s) in ${chat.id}")
        ok(JSONObject().put("ok", true).put("read_at", now).put("messages_read", read.size))
    }
}
