// Stand-in for the app's backend (not the real server): linked accounts (sessions), phone pairing,
// the messenger login steps, contacts, self chats, staged history and imports, and /v1/health.
package com.belneto.whatsappcompanion.stub

import org.json.JSONArray
import org.json.JSONObject

private const val PAIRING_ALPHABET = "ABCDEFGHJKLMNPQRSTVWXYZ23456789"

private fun StubState.contactJson(session: Session, contact: Contact?, chat: Chat?): JSONObject {
    val phone = contact?.phoneE164 ?: chat?.phoneE164
    val digits = phone?.filter(Char::isDigit)
    return JSONObject()
        .put("id", contact?.id ?: "chat-${chat!!.id}").put("session_id", session.id)
        .put("session_account_index", sessionsOf(users.getValue(session.userId)).indexOf(session))
        .put("display_name", contact?.displayName ?: chat?.title).put("raw_display_name", contact?.displayName ?: chat?.title)
        .put("push_name", contact?.pushName).put("about", contact?.about).put("phone_e164", phone)
        .put("phone_jid", digits?.let { if (session.channelType == "whatsapp") "$it@s.whatsapp.net" else null })
        .put("source", if (contact != null) "address_book" else "chat")
        .put("whatsapp_status", if (digits != null) "registered" else "unknown")
        .put("whatsapp_checked_at", session.lastSyncedAt)
        .put("linked_chat_id", chat?.id).put("can_open_chat", chat != null)
}

private fun StubState.healthRow(session: Session): JSONObject = JSONObject()
    .put("session_id", session.id).put("channel_type", session.channelType).put("display_name", session.displayName)
    .put("whatsapp_display_name", session.displayName).put("whatsapp_phone_number", session.phone?.let { "+$it" })
    .put("whatsapp_user_id", session.phoneJid()).put("db_status", session.status).put("resolved_status", session.status)
    .put("relink_required_kind", session.relinkRequiredKind).put("is_degraded", false)
    .put("session_healthy", session.status == "connected")
    .put("session_unhealthy_reason", if (session.status == "connected") null else (session.disconnectReason ?: "not_connected"))

fun Router.accountRoutes(s: StubState) {
    get("/v1/whatsapp/sessions") { req ->
        ok(JSONObject().put("items", JSONArray(s.sessionsOf(req.me).map(s::sessionJson))))
    }

    post("/v1/whatsapp/sessions") { req ->
        val user = req.me
        val channel = req.body.str("channel_type")?.lowercase() ?: "whatsapp"
        if (channel !in setOf("whatsapp", "telegram", "wechat")) fail(400, "unsupported_channel", "Unsupported channel_type")
        if (s.sessionsOf(user).size >= user.slotLimit) {
            throw ApiError(402, JSONObject().put("message", "Session slot limit reached").put("code", "slot_limit_reached")
                .put("limit", user.slotLimit))
        }
        val session = s.newSession(user, channel, req.body.str("display_name")?.trim())
        log("session ${session.id} ($channel) created for ${user.email}")
        ok(s.sessionJson(session), 201)
    }

    patch("/v1/whatsapp/sessions/{sid}") { req ->
        val session = s.sessionOf(req.me, req.param("sid"))
        req.body.str("display_name")?.let { session.displayName = it.trim() }
        when (val desired = req.body.str("desired_state")) {
            null -> Unit
            "disabled" -> {
                session.desiredState = desired
                if (session.status == "connected") session.status = "disconnected"
                session.disconnectReason = "disabled_by_user"
            }
            "enabled" -> {
                session.desiredState = desired
                if (session.phone != null && session.relinkRequiredKind == null) {
                    session.status = "connected"
                    session.disconnectReason = null
                }
            }
            else -> fail(400, "invalid_desired_state", "desired_state must be enabled or disabled")
        }
        log("session ${session.id}: desired_state ${session.desiredState}, status ${session.status}")
        ok(s.sessionJson(session))
    }

    delete("/v1/whatsapp/sessions/{sid}") { req ->
        val user = req.me
        val session = s.sessionOf(user, req.param("sid"))
        val purge = req.queryFlag("purge")
        s.sessions.remove(session.id)
        val removed = if (purge) user.chats.values.filter { it.sessionId == session.id } else emptyList()
        removed.forEach { user.chats.remove(it.id) }
        log("session ${session.id} deleted${if (purge) ", ${removed.size} chat(s) purged" else ""}")
        ok(JSONObject().put("deleted", true).put("session_id", session.id).put("purged", purge).put("chats_removed", removed.size))
    }

    post("/v1/whatsapp/sessions/{sid}/pairing-code") { req ->
        val user = req.me
        val session = s.sessionOf(user, req.param("sid"))
        if (session.channelType != "whatsapp") fail(400, "not_pairable", "Only phone-paired sessions use pairing codes")
        val phone = req.body.str("phone_number")?.trim()?.takeIf { it.matches(Regex("[0-9]{6,15}")) }
            ?: fail(400, "invalid_phone_number", "Enter 6-15 digits including the country code.")
        val takeover = req.body.bool("confirm_takeover") == true
        val elsewhere = s.sessions.values.any { it.userId != user.id && it.phone == phone && it.status == "connected" }
        if (elsewhere && !takeover) {
            throw ApiError(409, JSONObject().put("error_code", "NUMBER_LINKED_ELSEWHERE")
                .put("message", "This number is linked to another account. Confirm to take it over."))
        }
        val code = String(CharArray(8) { PAIRING_ALPHABET[s.random.nextInt(PAIRING_ALPHABET.length)] })
        val pairing = Pairing(s.nextId("pr"), phone, code, s.nowMillis() + 3 * 60_000L)
        session.pairing = pairing
        session.status = "pairing"
        log("pairing code for session ${session.id} (+$phone): ${code.take(4)}-${code.drop(4)}; " +
            "the phone confirms with: curl -X POST ${s.baseUrl}/stub/whatsapp/${session.id}/confirm-pairing")
        ok(JSONObject().put("request_id", pairing.requestId).put("status", "pending"), 202)
    }

    get("/v1/whatsapp/sessions/{sid}/pairing-code/{rid}") { req ->
        val session = s.sessionOf(req.me, req.param("sid"))
        val pairing = session.pairing?.takeIf { it.requestId == req.param("rid") }
            ?: fail(404, "pairing_request_not_found", "No such pairing request")
        pairing.polls++
        if (pairing.polls == 1) throw ApiError(404, JSONObject().put("status", "pending"))
        if (pairing.expiresAt < s.nowMillis()) {
            return@get ok(JSONObject().put("success", false).put("message", "Pairing code expired; request a new one"))
        }
        ok(JSONObject().put("success", true).put("pairing_code", pairing.code).put("expires_at", iso(pairing.expiresAt))
            .put("session_status", session.status))
    }

    post("/stub/whatsapp/{sid}/confirm-pairing", auth = false) { req ->
        val session = s.sessions[req.param("sid")] ?: fail(404, "session_not_found", "Session not found")
        val pairing = session.pairing ?: fail(409, "no_pairing_request", "No pairing code was requested for this session")
        for (other in s.sessions.values) {
            if (other !== session && other.phone == pairing.phone && other.status == "connected") {
                other.status = "disconnected"
                other.disconnectReason = "linked_elsewhere"
                other.relinkRequiredKind = "permanent"
                log("session ${other.id} lost +${pairing.phone} to session ${session.id}")
            }
        }
        s.connectSession(session, pairing.phone)
        session.pairing = null
        log("session ${session.id} paired with +${pairing.phone} and connected")
        ok(JSONObject().put("ok", true).put("session", s.sessionJson(session)))
    }

    post("/v1/whatsapp/sessions/{sid}/telegram-login") { req ->
        val user = req.me
        val session = s.sessionOf(user, req.param("sid"))
        if (session.channelType != "telegram") fail(400, "not_telegram_session", "This session does not use the code login")
        val body = req.body
        val result = JSONObject()
        when {
            body.has("password") -> {
                val phone = session.telegramPhone
                val expected = phone?.let { s.telegramPasswords[it] ?: user.telegramPasswords[it] }
                when {
                    !session.telegramAwaitingPassword || phone == null -> result.put("status", "failed").put("error", "No password step is pending")
                    body.optString("password") != expected -> result.put("status", "failed").put("error", "Incorrect password")
                    else -> {
                        s.connectSession(session, phone)
                        session.telegramAwaitingPassword = false
                        result.put("status", "connected")
                    }
                }
            }
            body.has("code") -> {
                val phone = body.optString("phone_number").filter(Char::isDigit)
                when {
                    phone != session.telegramPhone || body.optString("phone_code_hash") != session.telegramHash ->
                        result.put("status", "failed").put("error", "Login code request not found; start again")
                    body.optString("code").trim() != session.telegramCode -> result.put("status", "failed").put("error", "Invalid code")
                    (s.telegramPasswords[phone] ?: user.telegramPasswords[phone]) != null -> {
                        session.telegramAwaitingPassword = true
                        result.put("status", "password_required")
                    }
                    else -> {
                        s.connectSession(session, phone)
                        result.put("status", "connected")
                    }
                }
            }
            else -> {
                val phone = body.optString("phone_number").filter(Char::isDigit)
                if (phone.length !in 6..15) {
                    result.put("status", "failed").put("error", "Invalid phone number")
                } else {
                    session.telegramPhone = phone
                    session.telegramHash = s.token(16)
                    session.telegramCode = s.digits(5)
                    session.telegramAwaitingPassword = false
                    log("login code for +$phone (session ${session.id}): ${session.telegramCode}")
                    result.put("status", "code_required").put("phone_code_hash", session.telegramHash)
                }
            }
        }
        val requestId = s.nextId("tl")
        session.telegramRequests[requestId] = result
        log("session ${session.id} login step -> ${result.getString("status")}")
        ok(JSONObject().put("request_id", requestId).put("status", "pending"), 202)
    }

    get("/v1/whatsapp/sessions/{sid}/telegram-login/{rid}") { req ->
        val session = s.sessionOf(req.me, req.param("sid"))
        val result = session.telegramRequests[req.param("rid")]
            ?: throw ApiError(404, JSONObject().put("status", "failed").put("error", "Unknown login request"))
        ok(JSONObject(result.toString()).put("request_id", req.param("rid")))
    }

    get("/v1/whatsapp/sessions/{sid}/contacts") { req ->
        val user = req.me
        val session = s.sessionOf(user, req.param("sid"))
        val limit = req.queryInt("limit", 1000, 1, 5000)
        val sessionChats = user.chats.values.filter { it.sessionId == session.id && it.chatType in setOf("dm", "chat") && !it.isSelfChat }
        val items = ArrayList<JSONObject>()
        val linked = HashSet<String>()
        for (c in session.contacts) {
            val chat = sessionChats.firstOrNull { it.phoneE164 != null && it.phoneE164 == c.phoneE164 }
            chat?.let { linked += it.id }
            items += s.contactJson(session, c, chat)
        }
        sessionChats.filter { it.id !in linked }.forEach { items += s.contactJson(session, null, it) }
        ok(JSONObject().put("items", JSONArray(items.take(limit))).put("total", items.size))
    }

    post("/v1/whatsapp/sessions/{sid}/self-chat") { req ->
        val user = req.me
        val session = s.sessionOf(user, req.param("sid"))
        val chat = user.chats.values.firstOrNull { it.sessionId == session.id && it.isSelfChat }
            ?: Chat(s.nextId("c"), user.id, session.channelType, "chat", "Me (${session.displayName ?: session.id})").also {
                it.sessionId = session.id
                it.isSelfChat = true
                it.externalChatId = session.phoneJid() ?: "self:${session.id}"
                it.phoneE164 = session.phone?.let { p -> "+$p" }
                it.createdAt = s.stamp()
                user.chats[it.id] = it
            }
        ok(JSONObject().put("chat", s.chatJson(chat)))
    }

    get("/v1/health") { req ->
        ok(JSONObject().put("status", "ok").put("time", s.stamp())
            .put("sync_ipc", JSONObject().put("sessions", JSONArray(s.sessionsOf(req.me).map { s.healthRow(it) }))))
    }

    // ---- staged history and imports ----

    get("/v1/whatsapp/sessions/{sid}/importable-chats") { req ->
        val session = s.sessionOf(req.me, req.param("sid"))
        val limit = req.queryInt("limit", 200, 1, 500)
        val chats = session.staged.values.take(limit).map { c ->
            val last = c.messages.maxByOrNull { it.timestamp }
            JSONObject().put("external_chat_id", c.externalChatId).put("chat_type", c.chatType).put("title", c.title)
                .put("phone_e164", c.externalChatId.substringBefore('@').takeIf { it.all(Char::isDigit) && c.chatType != "group" }?.let { "+$it" })
                .put("preview", last?.let { s.parseStaged(it.rawJson).second }).put("last_message_at", last?.timestamp)
                .put("unread_count", 0).put("staged_count", c.messages.size)
        }
        ok(JSONObject().put("chats", JSONArray(chats)).put("total", session.staged.size))
    }

    post("/v1/whatsapp/sessions/{sid}/import-chats") { req ->
        val user = req.me
        val session = s.sessionOf(user, req.param("sid"))
        val ids = req.body.optJSONArray("external_chat_ids") ?: fail(400, "external_chat_ids_required", "external_chat_ids is required")
        if (ids.length() !in 1..30) fail(400, "too_many_chats", "Import 1 to 30 chats at a time")
        val imported = JSONArray()
        val failed = JSONArray()
        for (i in 0 until ids.length()) {
            val ext = ids.optString(i).trim()
            val staged = session.staged.remove(ext)
            if (staged == null) {
                failed.put(JSONObject().put("external_chat_id", ext).put("error", "not_staged"))
            } else {
                imported.put(JSONObject().put("external_chat_id", ext).put("messages_imported", s.importStaged(user, session, staged)))
            }
        }
        log("session ${session.id}: imported ${imported.length()} chat(s), ${failed.length()} failed")
        ok(JSONObject().put("imported", imported).put("failed", failed))
    }

    post("/v1/whatsapp/sessions/{sid}/adopt-staging") { req ->
        val user = req.me
        val target = s.sessionOf(user, req.param("sid"))
        val source = s.sessionOf(user, req.body.str("from_session_id") ?: fail(400, "from_session_id_required", "from_session_id is required"))
        if (source === target) fail(400, "same_session", "Source and target are the same session")
        if (source.channelType != target.channelType) fail(409, "channel_mismatch", "Sessions belong to different channels")
        var adoptedChats = 0
        var adoptedMessages = 0
        var skippedChats = 0
        var skippedMessages = 0
        for (staged in source.staged.values.toList()) {
            val clash = target.staged.containsKey(staged.externalChatId) ||
                user.chats.values.any { it.sessionId == target.id && it.externalChatId == staged.externalChatId }
            if (clash) {
                skippedChats++
                skippedMessages += staged.messages.size
            } else {
                source.staged.remove(staged.externalChatId)
                target.staged[staged.externalChatId] = staged
                adoptedChats++
                adoptedMessages += staged.messages.size
            }
        }
        log("session ${target.id} adopted $adoptedChats staged chat(s) from ${source.id}")
        ok(JSONObject().put("adopted_chats", adoptedChats).put("adopted_messages", adoptedMessages)
            .put("skipped_chats", skippedChats).put("skipped_messages", skippedMessages))
    }

    post("/v1/sessions/{sid}/history-staging") { req ->
        val user = req.me
        val session = s.sessionOf(user, req.param("sid"))
        val chats = req.body.optJSONArray("chats") ?: fail(400, "chats_required", "chats is required")
        val incoming = ArrayList<Pair<StagedChat, List<StagedMessage>>>()
        var newBytes = 0L
        for (i in 0 until chats.length()) {
            val c = chats.optJSONObject(i) ?: continue
            val ext = c.str("external_chat_id") ?: fail(400, "external_chat_id_required", "Every chat needs external_chat_id")
            val existing = session.staged[ext]
            val head = StagedChat(ext, c.str("chat_type") ?: "dm", c.str("title"))
            val msgs = ArrayList<StagedMessage>()
            val list = c.optJSONArray("messages") ?: JSONArray()
            for (j in 0 until list.length()) {
                val m = list.optJSONObject(j) ?: continue
                val id = m.str("external_message_id") ?: continue
                if (existing?.messages?.any { it.externalId == id } == true || msgs.any { it.externalId == id }) continue
                val ts = m.str("message_timestamp")?.let(::isoToMillis)?.let(::iso) ?: s.stamp()
                val raw = m.opt("raw_json")?.takeIf { it != JSONObject.NULL }?.toString() ?: "{}"
                val staged = StagedMessage(id, m.optBoolean("from_me"), ts, raw)
                newBytes += staged.sizeBytes
                msgs += staged
            }
            incoming += head to msgs
        }
        val current = s.stagedBytes(user)
        if (current + newBytes > user.stagingQuotaBytes) {
            throw ApiError(409, JSONObject().put("code", "storage_quota_exceeded").put("error", "storage_quota_exceeded")
                .put("message", "Staged history would exceed the storage quota")
                .put("limit_bytes", user.stagingQuotaBytes).put("current_bytes", current).put("projected_bytes", current + newBytes))
        }
        var stagedCount = 0
        for ((head, msgs) in incoming) {
            val target = session.staged.getOrPut(head.externalChatId) { head }
            if (target.title == null) target.title = head.title
            target.messages += msgs
            stagedCount += msgs.size
        }
        log("session ${session.id}: staged $stagedCount message(s) in ${incoming.size} chat(s)")
        ok(JSONObject().put("staged", stagedCount).put("imported", 0).put("current_bytes", current + newBytes)
            .put("limit_bytes", user.stagingQuotaBytes))
    }
}
