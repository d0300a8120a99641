// Stand-in for the app's backend (not the real server): moving a direct chat to a Flore chat
// (migrations and invites), bots, usage, the desktop update feed and the /stub/state dump.
package com.belneto.whatsappcompanion.stub

import java.nio.charset.StandardCharsets.UTF_8
import org.json.JSONArray
import org.json.JSONObject

private val ENDED_MIGRATION = setOf("claimed", "expired", "cancelled")

private fun StubState.migrationOf(user: User, id: String): Migration =
    migrations[id]?.takeIf { it.userId == user.id } ?: fail(404, "migration_not_found", "Migration not found")

private fun StubState.inviteStatus(invite: Invite): String {
    if (invite.status == "active" && invite.expiresAt < nowMillis()) invite.status = "expired"
    return invite.status
}

/** Dispatch state follows the invite message's send; a sent invite moves the migration on. */
private fun StubState.dispatchStatus(user: User, mig: Migration): String? {
    val sendId = mig.dispatchSendId ?: return null
    val send = user.chats[mig.sourceChatId]?.sends?.firstOrNull { it.id == sendId } ?: return "failed"
    if (send.status == "sent" && mig.status == "invite_queued") mig.status = "invite_sent"
    return when (send.status) {
        "pending" -> "queued"
        else -> send.status
    }
}

private fun StubState.migrationJson(mig: Migration): JSONObject {
    val invite = mig.inviteToken?.let { invites[it] }
    return JSONObject().put("id", mig.id).put("kind", "dm").put("status", mig.status).put("context_status", mig.contextStatus)
        .put("source_channel", "whatsapp").put("source_chat_id", mig.sourceChatId).put("context_scope", mig.contextScope)
        .put("created_at", mig.createdAt).put("expires_at", invite?.let { iso(it.expiresAt) })
        .put("target_flore_chat_id", mig.targetFloreChatId)
}

/** The context capsule is read off the source chat's messages inside the chosen scope. */
private fun StubState.contextJson(user: User, mig: Migration): JSONObject {
    val chat = user.chats[mig.sourceChatId]
    val days = Regex("recent_(\\d+)d").matchEntire(mig.contextScope)?.groupValues?.get(1)?.toLongOrNull()
    val from = when {
        mig.contextScope == "none" -> Long.MAX_VALUE
        days != null -> nowMillis() - days * 86_400_000L
        else -> 0L
    }
    val talk = chat?.messages.orEmpty().filter { it.type != "system" && (isoToMillis(it.timestamp) ?: 0) >= from }
    val lastOutgoing = talk.lastOrNull { it.direction == "outgoing" }?.timestamp ?: ""
    val peerLanguage = talk.filter { it.direction == "incoming" }.mapNotNull { detectLanguage(it.text) }
        .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
    val capsule = JSONObject()
        .put("relationship", "Direct chat with ${chat?.remark ?: chat?.title ?: "a contact"} (${talk.size} messages in scope)")
        .put("shared_history", JSONArray(talk.filter { !it.text.isNullOrBlank() }.takeLast(5).map { "${it.senderName}: ${it.text!!.take(80)}" }))
        .put("communication_preferences", JSONArray(listOfNotNull(peerLanguage?.let { "They write in $it" },
            chat?.let { "You write to them in ${outgoingLanguage(it)}" })))
        .put("open_loops", JSONArray(talk.filter { it.direction == "incoming" && it.text?.trim()?.endsWith("?") == true && it.timestamp > lastOutgoing }
            .map { it.text!!.trim() }))
        .put("sensitive_boundaries", JSONArray())
        .put("confidence", minOf(1.0, talk.size / 20.0))
        .put("last_observed_at", talk.lastOrNull()?.timestamp)
    return JSONObject().put("migration_id", mig.id).put("status", mig.contextStatus).put("capsule", capsule)
        .put("source_message_count", talk.size).put("generated_at", mig.createdAt).put("confirmed_at", mig.confirmedAt)
}

private fun StubState.botJson(bot: Bot): JSONObject =
    JSONObject().put("id", bot.id).put("name", bot.name).put("persona", bot.persona).put("chat_id", bot.chatId).put("created_at", bot.createdAt)

fun Router.migrationBotUpdateRoutes(s: StubState) {
    post("/v1/migrations") { req ->
        val user = req.me
        val b = req.body
        val chat = b.str("source_chat_id")?.let { user.chats[it] } ?: fail(404, "migration_source_not_found", "Source chat not found")
        val directChat = b.optString("kind", "dm") == "dm" && b.optString("source_channel", "whatsapp") == "whatsapp" &&
            chat.channelType == "whatsapp" && chat.chatType in setOf("dm", "chat") && !chat.isSelfChat
        if (!directChat) fail(422, "migration_source_not_whatsapp_dm", "Only one-to-one chats of a linked phone account can move")
        val requestId = b.str("client_request_id")
        val active = s.migrations.values.firstOrNull { it.userId == user.id && it.sourceChatId == chat.id && it.status !in ENDED_MIGRATION }
        if (active != null) {
            if (requestId != null && active.clientRequestId == requestId) return@post ok(JSONObject().put("migration", s.migrationJson(active)))
            fail(409, "migration_already_active", "This chat already has a migration in progress")
        }
        val hourAgo = iso(s.nowMillis() - 3_600_000L)
        if (s.migrations.values.count { it.userId == user.id && it.createdAt > hourAgo } >= 20) {
            fail(429, "migration_rate_limited", "Too many migrations; try again later")
        }
        val invite = b.str("invite_message") ?: fail(400, "invite_message_required", "invite_message is required")
        val first = b.str("first_flore_message") ?: fail(400, "first_flore_message_required", "first_flore_message is required")
        val mig = Migration(s.nextId("mig"), user.id, chat.id, b.str("context_scope") ?: "recent_90d", invite, first, requestId, s.stamp())
        s.migrations[mig.id] = mig
        log("migration ${mig.id} created for chat ${chat.id}")
        ok(JSONObject().put("migration", s.migrationJson(mig)), 201)
    }

    post("/v1/migrations/{mid}/dispatch") { req ->
        val user = req.me
        val mig = s.migrationOf(user, req.param("mid"))
        if (mig.status in ENDED_MIGRATION) fail(409, "migration_already_active", "This migration has ended (${mig.status})")
        if (mig.inviteToken == null) {
            val chat = user.chats[mig.sourceChatId] ?: fail(404, "migration_source_not_found", "Source chat not found")
            val token = s.token(43)
            s.invites[token] = Invite(token, mig.id, user.id, s.nowMillis() + 7 * 86_400_000L)
            mig.inviteToken = token
            mig.dispatchSendId = s.enqueueSend(user, chat, "${mig.inviteMessage}\n${s.baseUrl}/invite#$token").id
            mig.status = "invite_queued"
            log("migration ${mig.id}: invite token $token (link ${s.baseUrl}/invite#$token)")
        }
        val invite = s.invites.getValue(mig.inviteToken!!)
        ok(JSONObject().put("status", mig.status).put("migration", s.migrationJson(mig))
            .put("dispatch", JSONObject().put("status", s.dispatchStatus(user, mig)).put("send_id", mig.dispatchSendId))
            .put("invite", JSONObject().put("status", s.inviteStatus(invite)).put("expires_at", iso(invite.expiresAt))))
    }

    get("/v1/migrations/{mid}") { req ->
        val user = req.me
        val mig = s.migrationOf(user, req.param("mid"))
        val dispatch = s.dispatchStatus(user, mig)
        val json = JSONObject().put("migration", s.migrationJson(mig))
        if (dispatch != null) json.put("dispatch", JSONObject().put("status", dispatch).put("send_id", mig.dispatchSendId))
        mig.inviteToken?.let { s.invites[it] }?.let { json.put("invite", JSONObject().put("status", s.inviteStatus(it)).put("expires_at", iso(it.expiresAt))) }
        ok(json)
    }

    get("/v1/migrations/{mid}/context") { req -> ok(s.contextJson(req.me, s.migrationOf(req.me, req.param("mid")))) }

    post("/v1/migrations/{mid}/context/confirm") { req ->
        val mig = s.migrationOf(req.me, req.param("mid"))
        if (mig.contextStatus != "confirmed") {
            mig.contextStatus = "confirmed"
            mig.confirmedAt = s.stamp()
        }
        ok(s.contextJson(req.me, mig))
    }

    post("/public/migration-invites/preview", auth = false) { req ->
        val invite = req.body.str("token")?.let { s.invites[it] } ?: fail(404, "invite_not_found", "Invite not found")
        val inviter = s.users.getValue(invite.inviterUserId)
        ok(JSONObject().put("inviter", JSONObject().put("display_name", inviter.displayName))
            .put("expires_at", iso(invite.expiresAt)).put("status", s.inviteStatus(invite)))
    }

    post("/v1/migration-invites/claim") { req ->
        val user = req.me
        val invite = req.body.str("token")?.let { s.invites[it] } ?: fail(404, "invite_not_found", "Invite not found")
        val inviter = s.users.getValue(invite.inviterUserId)
        if (invite.claimedBy == user.id) {
            return@post ok(JSONObject().put("flore_chat_id", invite.claimChatId).put("peer", JSONObject().put("display_name", inviter.displayName)))
        }
        when (s.inviteStatus(invite)) {
            "claimed" -> fail(409, "invite_already_claimed", "This invite was already claimed")
            "revoked" -> fail(410, "invite_revoked", "This invite was withdrawn")
            "expired" -> fail(410, "invite_expired", "This invite has expired")
        }
        if (inviter === user) fail(409, "invite_self_claim", "You cannot claim your own invite")
        val mig = s.migrations.getValue(invite.migrationId)
        val (inviterChat, claimerChat) = s.linkFloreDm(inviter, user)
        s.enqueueSend(inviter, inviterChat, mig.firstMessage)
        invite.status = "claimed"
        invite.claimedBy = user.id
        invite.claimChatId = claimerChat.id
        mig.status = "claimed"
        mig.targetFloreChatId = inviterChat.id
        log("invite of migration ${mig.id} claimed by ${user.email}; chats ${inviterChat.id} / ${claimerChat.id}")
        ok(JSONObject().put("flore_chat_id", claimerChat.id).put("migration_id", mig.id)
            .put("peer", JSONObject().put("display_name", inviter.displayName).put("flore_id", inviter.floreId)))
    }

    // ---- bots ----

    get("/v1/bots") { req -> ok(JSONObject().put("items", JSONArray(req.me.bots.values.map { s.botJson(it) }))) }

    post("/v1/bots") { req ->
        val user = req.me
        val name = req.body.str("name")?.trim() ?: fail(400, "name_required", "Bot name is required")
        if (name.length > 40) fail(400, "name_too_long", "Bot names are limited to 40 characters")
        val bot = s.createBot(user, name, req.body.str("persona"))
        log("bot ${bot.id} \"$name\" created for ${user.email} with chat ${bot.chatId}")
        ok(JSONObject().put("item", s.botJson(bot)).put("chat_id", bot.chatId).put("bot_user_id", "bot-user-${bot.id}"), 201)
    }

    get("/v1/bot-bindings") { req ->
        ok(JSONObject().put("items", JSONArray(req.me.bots.values.map {
            JSONObject().put("channel_type", "flore").put("bot_id", it.id).put("conversation_id", it.chatId)
        })))
    }

    // ---- usage ----

    get("/v1/usage") { req ->
        val user = req.me
        val start = s.usagePeriodStart()
        val json = JSONObject().put("tier", if (user.paid) "pro" else "free").put("period_start", start.toString())
            .put("period_reset_at", start.atZone(java.time.ZoneOffset.UTC).plusMonths(1).toInstant().toString())
        for (metric in listOf("translation", "tts", "interpreter", "assistant")) {
            val limit = s.usageLimit(user, metric)
            val used = s.usedCount(user, metric)
            json.put(metric, JSONObject().put("limit", limit).put("consumed", used).put("remaining", (limit - used).coerceAtLeast(0))
                .put("grant_remaining", 0))
        }
        ok(json)
    }

    // ---- desktop update feed ----

    get("/desktop/latest-windows.json", auth = false) { _ ->
        ok(JSONObject().put("schema_version", 1).put("platform", "windows").put("version", s.updateVersion)
            .put("download_page_url", "${s.baseUrl}/desktop/download")
            .put("msi_url", "${s.baseUrl}/desktop/FloreChat-${s.updateVersion}.msi")
            .put("msi_sha256", s.installerSha256).put("msi_size_bytes", s.installer.size.toLong()))
    }

    get("/desktop/download", auth = false) { _ ->
        val file = "FloreChat-${s.updateVersion}.msi"
        val html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Desktop download</title></head><body>" +
            "<h1>Desktop app ${s.updateVersion}</h1><p><a href=\"/desktop/$file\">$file</a> (${s.installer.size} bytes, " +
            "SHA-256 ${s.installerSha256})</p><p>Served by the local backend stand-in.</p></body></html>"
        Resp(200, html.toByteArray(UTF_8), "text/html; charset=utf-8")
    }

    get("/desktop/{file}", auth = false) { req ->
        if (req.param("file") != "FloreChat-${s.updateVersion}.msi") fail(404, "not_found", "No such file")
        Resp(200, s.installer, "application/x-msi", mapOf("Content-Disposition" to "attachment; filename=\"${req.param("file")}\""))
    }

    // ---- state dump for trying things by hand ----

    get("/stub/state", auth = false) { _ ->
        val users = JSONArray(s.users.values.map { u ->
            JSONObject().put("id", u.id).put("email", u.email).put("flore_id", u.floreId).put("password", u.password)
                .put("display_name", u.displayName).put("paid", u.paid).put("slot_limit", u.slotLimit)
                .put("staging_quota_bytes", u.stagingQuotaBytes).put("staged_bytes", s.stagedBytes(u))
                .put("api_keys", JSONArray(s.apiKeys.values.filter { it.userId == u.id }.map { JSONObject().put("key", it.key).put("revoked", it.revoked) }))
                .put("chats", JSONArray(u.chats.values.map { c ->
                    JSONObject().put("chat_id", c.id).put("title", c.title).put("channel_type", c.channelType).put("chat_type", c.chatType)
                        .put("session_id", c.sessionId).put("messages", c.messages.size).put("unread_count", c.unreadCount)
                        .put("sends", JSONArray(c.sends.map { "${it.id}:${it.status}" }))
                }))
                .put("bots", JSONArray(u.bots.values.map { s.botJson(it) }))
                .put("documents", JSONArray(u.documents.values.map { JSONObject().put("id", it.id).put("name", it.name).put("size", it.size) }))
                .put("usage", JSONObject(u.usage))
        })
        val sessions = JSONArray(s.sessions.values.map { se ->
            s.sessionJson(se).put("user_id", se.userId).put("phone", se.phone).put("staged_chats", se.staged.size)
                .put("pairing_code", se.pairing?.code).put("login_code", se.telegramCode)
        })
        ok(JSONObject().put("base_url", s.baseUrl).put("users", users).put("sessions", sessions)
            .put("categories", JSONArray(s.categories.map { JSONObject().put("id", it.id).put("name", it.name).put("sort_order", it.sortOrder) }))
            .put("pending_otps", JSONObject(s.otps.mapValues { it.value.code }))
            .put("qr_logins", JSONArray(s.qrLogins.values.map { JSONObject().put("login_id", it.id).put("state", it.state) }))
            .put("migrations", JSONArray(s.migrations.values.map { s.migrationJson(it).put("invite_token", it.inviteToken) }))
            .put("media_count", s.media.size).put("update_version", s.updateVersion))
    }
}
