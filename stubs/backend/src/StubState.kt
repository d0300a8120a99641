// Stand-in for the app's backend (not the real server): the in-memory state, the seed loader and
// the JSON shapes the client parses (chat summaries, messages, sessions, sends).
package com.belneto.whatsappcompanion.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class User(val id: String, val floreId: String, var email: String, var password: String, var displayName: String) {
    /** Paid plan. Deliberately reachable only from in-process code (tests), never from HTTP or seed. */
    var paid: Boolean = false
    var readingLanguage = "zh"
    var outgoingLanguage = "en"
    var uiLanguage = "auto"
    var assistantMemoryEnabled = false
    var slotLimit = 3
    var stagingQuotaBytes = 50L * 1024 * 1024
    val chats = LinkedHashMap<String, Chat>()
    val floreRemarks = HashMap<String, String>()
    val replies = HashMap<String, List<String>>()
    val documents = LinkedHashMap<String, Document>()
    val bots = LinkedHashMap<String, Bot>()
    val telegramPasswords = HashMap<String, String>()
    val forwardRequests = HashMap<String, JSONObject>()
    val usage = HashMap<String, Int>()
    var usagePeriod = ""
}

class ApiKey(val key: String, val userId: String, val createdAt: String) {
    var revoked = false
}

class Session(val id: String, val userId: String, var channelType: String, var displayName: String?) {
    var status = "pending"
    var desiredState = "enabled"
    var phone: String? = null
    var linkedAt: String? = null
    var lastSyncedAt: String? = null
    var disconnectReason: String? = null
    var lastError: String? = null
    var relinkRequiredKind: String? = null
    var pairing: Pairing? = null
    val staged = LinkedHashMap<String, StagedChat>()
    val contacts = ArrayList<Contact>()
    val telegramRequests = HashMap<String, JSONObject>()
    var telegramPhone: String? = null
    var telegramHash: String? = null
    var telegramCode: String? = null
    var telegramAwaitingPassword = false

    // Other channels give the bare digits; the client puts the "+" in front itself.
    fun phoneJid(): String? = phone?.let { if (channelType == "whatsapp") "$it@s.whatsapp.net" else it }
}

class Pairing(val requestId: String, val phone: String, val code: String, val expiresAt: Long) {
    var polls = 0
}

class StagedChat(val externalChatId: String, var chatType: String, var title: String?) {
    val messages = ArrayList<StagedMessage>()
}

class StagedMessage(val externalId: String, val fromMe: Boolean, val timestamp: String, val rawJson: String) {
    val sizeBytes: Long get() = rawJson.toByteArray().size.toLong()
}

class Contact(val id: String, val displayName: String, val phoneE164: String?, val pushName: String?, val about: String?)

class Chat(val id: String, val userId: String, var channelType: String, var chatType: String, var title: String) {
    var sessionId = ""
    var externalChatId: String? = null
    var phoneE164: String? = null
    val messages = ArrayList<Message>()
    val sends = ArrayList<Send>()
    var unreadCount = 0
    var muted = false
    var pinned = false
    var blocked = false
    var hidden = false
    var shareReadTyping = true
    var disappearing = false
    var contactGender: String? = null
    var rememberEnabled = false
    var readingLanguage: String? = null
    var outgoingLanguage: String? = null
    var autoTranslateText = true
    var autoTranslateAudio = true
    var tone = ""
    var remark: String? = null
    val categoryIds = LinkedHashSet<String>()
    var isSelfChat = false
    var isAssistant = false
    var botId: String? = null
    var groupId: String? = null
    var groupRole = "member"
    var groupCanPin = false
    var peerUserId: String? = null
    var peerLanguage: String? = null
    var peerReadAt: String? = null
    var takeover = false
    var readOnly = false
    val notes = ArrayList<String>()
    val reports = ArrayList<JSONObject>()
    var createdAt = ""
}

class MediaRef(val mediaId: String, val type: String, val fileName: String?, val caption: String?) {
    var transcriptionStatus: String? = null
    var transcriptionText: String? = null
}

class Media(val id: String, val bytes: ByteArray, val mime: String, val fileName: String?)

class Message(val id: String, val chatId: String, val direction: String, val type: String, val timestamp: String) {
    var text: String? = null
    var senderName: String? = null
    var senderWaId: String? = null
    var sendStatus: String? = null
    var readAt: String? = null
    var media: MediaRef? = null
    var isPinned = false
    var viewOnce = false
    var payload: JSONObject? = null
    var externalId: String? = null
    var modelIndex = 0
    var assistantQa: JSONObject? = null
    var qaAsked = false
}

class Send(val id: String, val chatId: String, val text: String, val queuedAt: String, val idempotencyKey: String?) {
    var status = "pending"
    var sentAt: String? = null
    var errorMessage: String? = null
    var failureType: String? = null
    var attemptCount = 0
    var lastAttemptAt: String? = null
    var externalMessageId: String? = null
}

class Category(val id: String, val name: String, val sortOrder: Int, val names: Map<String, String> = emptyMap())
class Otp(val code: String, val expiresAt: Long)
class QrLogin(val id: String, val secret: String, val expiresAt: Long) {
    var state = "pending"
    var userId: String? = null
}
class GoogleCode(val code: String, val email: String, val redirectUri: String, val challenge: String?, val method: String?, val expiresAt: Long)
class Document(val id: String, val chatId: String, val sourceMessageId: String, val name: String, val mime: String, val size: Int, val width: Int?, val height: Int?)
class Bot(val id: String, val name: String, val persona: String, val chatId: String, val createdAt: String)
class AiJob(val id: String, val kind: String, val userId: String, val chatId: String, val messageId: String) {
    var status = "processing"
}
class Migration(
    val id: String, val userId: String, val sourceChatId: String, val contextScope: String,
    val inviteMessage: String, val firstMessage: String, val clientRequestId: String?, val createdAt: String,
) {
    var status = "draft"
    var contextStatus = "ready"
    var confirmedAt: String? = null
    var inviteToken: String? = null
    var dispatchSendId: String? = null
    var targetFloreChatId: String? = null
}
class Invite(val token: String, val migrationId: String, val inviterUserId: String, val expiresAt: Long) {
    var status = "active"
    var claimedBy: String? = null
    var claimChatId: String? = null
}

val TRANSLATION_MODELS = listOf("stand-in-1", "stand-in-2", "stand-in-3")
val TONES = listOf("friendly", "formal", "polite", "concise", "casual")
const val ASSISTANT_CHAT_ID = "flore:user:flore-assistant"
const val ASSISTANT_PEER_ID = "flore-assistant"

private val ISO_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

fun iso(millis: Long): String = ISO_MILLIS.format(Instant.ofEpochMilli(millis))
fun isoToMillis(value: String): Long? = runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
    ?: runCatching { java.time.OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** "zh" when the text holds CJK characters, else "en". Good enough for a stand-in. */
fun detectLanguage(text: String?): String? {
    if (text.isNullOrBlank()) return null
    return if (text.any { it in '\u4e00'..'\u9fff' }) "zh" else "en"
}

class StubState(val baseUrl: String) {
    val users = LinkedHashMap<String, User>()
    val apiKeys = LinkedHashMap<String, ApiKey>()
    val sessions = LinkedHashMap<String, Session>()
    val media = HashMap<String, Media>()
    val categories = ArrayList<Category>()
    val otps = HashMap<String, Otp>()
    val qrLogins = LinkedHashMap<String, QrLogin>()
    val googleCodes = HashMap<String, GoogleCode>()
    val migrations = LinkedHashMap<String, Migration>()
    val invites = LinkedHashMap<String, Invite>()
    val aiJobs = LinkedHashMap<String, AiJob>()
    val telegramPasswords = HashMap<String, String>()
    var defaultSlotLimit = 3
    var defaultStagingQuotaBytes = 50L * 1024 * 1024
    var updateVersion = "9.9.9"
    var installer = ByteArray(0)
    var installerSha256 = ""
    val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "stub-scheduler").apply { isDaemon = true }
    }
    val random = SecureRandom()
    private var counter = 0
    private var lastMillis = 0L

    init {
        categories += Category("work", "Work", 10, mapOf("zh" to "工作"))
        categories += Category("family", "Family", 20, mapOf("zh" to "家人"))
        categories += Category("friends", "Friends", 30, mapOf("zh" to "朋友"))
        categories += Category("clients", "Clients", 40, mapOf("zh" to "客户"))
    }

    // ---- ids, codes, clock ----

    fun nextId(prefix: String): String = prefix + (++counter)

    fun token(length: Int): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-"
        return String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })
    }

    fun digits(length: Int): String = String(CharArray(length) { ('0' + random.nextInt(10)) })

    /** Current time as an ISO instant, strictly increasing so `after`/`before` cursors never tie. */
    fun stamp(): String {
        val now = maxOf(System.currentTimeMillis(), lastMillis + 1)
        lastMillis = now
        return iso(now)
    }

    fun nowMillis(): Long = System.currentTimeMillis()

    fun schedule(delayMs: Long, action: () -> Unit) {
        scheduler.schedule({ synchronized(this) { action() } }, delayMs, TimeUnit.MILLISECONDS)
    }

    // ---- users and keys ----

    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    /** Finds a user by id, flore_id or email. */
    fun findUser(ref: String): User? =
        users[ref] ?: users.values.firstOrNull { it.floreId == ref } ?: userByEmail(ref)

    fun createUser(email: String, floreId: String? = null, password: String? = null, displayName: String? = null): User {
        var fid = floreId?.takeIf { it.matches(Regex("[0-9]{8}")) && users.values.none { u -> u.floreId == it } }
        while (fid == null) {
            val candidate = (1 + random.nextInt(9)).toString() + digits(7)
            if (users.values.none { it.floreId == candidate }) fid = candidate
        }
        val user = User(nextId("u"), fid, email.trim().lowercase(), password ?: token(10).replace('-', 'x').replace('_', 'y'),
            displayName ?: email.substringBefore('@'))
        user.slotLimit = defaultSlotLimit
        user.stagingQuotaBytes = defaultStagingQuotaBytes
        users[user.id] = user
        val assistant = Chat(ASSISTANT_CHAT_ID, user.id, "flore", "dm", "Assistant")
        assistant.isAssistant = true
        assistant.peerUserId = ASSISTANT_PEER_ID
        assistant.createdAt = stamp()
        user.chats[assistant.id] = assistant
        return user
    }

    fun issueKey(user: User): String {
        val key = "sk_" + token(32)
        apiKeys[key] = ApiKey(key, user.id, stamp())
        return key
    }

    fun authenticate(header: String?): User {
        val key = header?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        val record = key?.let { apiKeys[it] } ?: throw ApiError(401, JSONObject().put("error", "unauthorized"))
        if (record.revoked) {
            throw ApiError(401, JSONObject().put("reason", "signed_in_elsewhere"), mapOf("X-Auth-Revoked" to "1"))
        }
        return users.getValue(record.userId)
    }

    fun userJson(user: User): JSONObject = JSONObject()
        .put("id", user.id).put("email", user.email).put("flore_id", user.floreId)
        .put("display_name", user.displayName).put("tier", if (user.paid) "pro" else "free")

    // ---- quotas ----

    fun usageLimit(user: User, metric: String): Int = when (metric) {
        "translation" -> if (user.paid) 5000 else 300
        "tts" -> if (user.paid) 1000 else 50
        "interpreter" -> if (user.paid) 300 else 20
        else -> if (user.paid) 1000 else 30
    }

    fun usagePeriodStart(): Instant =
        Instant.now().atZone(ZoneOffset.UTC).withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant()

    fun usedCount(user: User, metric: String): Int {
        val period = usagePeriodStart().toString()
        if (user.usagePeriod != period) {
            user.usage.clear()
            user.usagePeriod = period
        }
        return user.usage[metric] ?: 0
    }

    /** Counts one use of [metric]; 402 `<metric>_quota_exceeded` once the month's limit is used up. */
    fun consume(user: User, metric: String) {
        val used = usedCount(user, metric)
        if (used >= usageLimit(user, metric)) {
            fail(402, "${metric}_quota_exceeded", "Monthly $metric quota used up")
        }
        user.usage[metric] = used + 1
    }

    // ---- sessions ----

    fun sessionsOf(user: User): List<Session> = sessions.values.filter { it.userId == user.id }

    fun sessionOf(user: User, id: String): Session =
        sessions[id]?.takeIf { it.userId == user.id } ?: fail(404, "session_not_found", "Session not found")

    fun newSession(user: User, channelType: String, displayName: String?, id: String? = null): Session {
        val session = Session(id?.takeIf { !sessions.containsKey(it) } ?: nextId("s"), user.id, channelType, displayName)
        sessions[session.id] = session
        return session
    }

    fun connectSession(session: Session, phone: String) {
        session.phone = phone
        session.status = "connected"
        session.desiredState = "enabled"
        session.linkedAt = stamp()
        session.lastSyncedAt = session.linkedAt
        session.disconnectReason = null
        session.relinkRequiredKind = null
        if (session.displayName.isNullOrBlank()) session.displayName = "+$phone"
    }

    fun sessionJson(session: Session): JSONObject = JSONObject()
        .put("session_id", session.id).put("id", session.id).put("channel_type", session.channelType)
        .put("display_name", session.displayName).put("session_status", session.status)
        .put("relink_required_kind", session.relinkRequiredKind)
        .put("is_active", session.status == "connected" && session.desiredState == "enabled")
        .put("phone_jid", session.phoneJid()).put("linked_at", session.linkedAt).put("last_synced_at", session.lastSyncedAt)
        .put("disconnect_reason", session.disconnectReason).put("last_error", session.lastError)
        .put("desired_state", session.desiredState)

    // ---- chats ----

    fun chatOf(user: User, id: String): Chat = user.chats[id] ?: chatNotFound()

    fun readingLanguage(chat: Chat): String = chat.readingLanguage ?: users.getValue(chat.userId).readingLanguage
    fun outgoingLanguage(chat: Chat): String = chat.outgoingLanguage ?: users.getValue(chat.userId).outgoingLanguage

    fun canCategorize(chat: Chat): Boolean = !chat.isSelfChat && !chat.isAssistant && chat.botId == null

    fun canSend(chat: Chat): Boolean {
        if (chat.readOnly || chat.blocked) return false
        if (chat.channelType == "flore") return true
        return sessions[chat.sessionId]?.status == "connected"
    }

    fun lastActivity(chat: Chat): String = chat.messages.lastOrNull()?.timestamp ?: chat.createdAt

    fun preview(message: Message): String = message.text?.takeIf { it.isNotBlank() }
        ?: message.media?.caption?.takeIf { it.isNotBlank() }
        ?: "[${message.type}]"

    fun chatJson(chat: Chat): JSONObject {
        val session = sessions[chat.sessionId]
        val last = chat.messages.lastOrNull()
        val index = session?.let { s -> sessionsOf(users.getValue(chat.userId)).indexOf(s) }
        return JSONObject()
            .put("chat_id", chat.id).put("session_id", chat.sessionId)
            .put("session_display_name", session?.displayName).put("session_phone_jid", session?.phoneJid())
            .put("session_account_index", index)
            .put("title", chat.title).put("display_name", chat.remark ?: chat.title)
            .put("display_name_source", if (chat.remark != null) "remark" else "contact")
            .put("remark", chat.remark)
            .put("chat_type", chat.chatType).put("unread_count", chat.unreadCount)
            .put("last_message_at", last?.timestamp).put("last_message_preview", last?.let(::preview))
            .put("last_message_direction", last?.direction).put("last_message_sender_name", last?.senderName)
            .put("last_message_sender_wa_id", last?.senderWaId).put("last_message_type", last?.type)
            .put("phone_e164", chat.phoneE164)
            .put("phone_jid", chat.externalChatId?.takeIf { it.endsWith("@s.whatsapp.net") })
            .put("peer_language", chat.peerLanguage).put("contact_gender", chat.contactGender)
            .put("can_send", canSend(chat)).put("send_target_source", if (chat.channelType == "flore") "flore" else "session")
            .put("reading_language", readingLanguage(chat)).put("outgoing_language", outgoingLanguage(chat))
            .put("language_source", if (chat.readingLanguage != null || chat.outgoingLanguage != null) "user" else "account")
            .put("notifications_muted", chat.muted).put("share_read_typing_status", chat.shareReadTyping)
            .put("is_pinned", chat.pinned).put("disappearing_messages_enabled", chat.disappearing)
            .put("is_blocked", chat.blocked).put("is_hidden", chat.hidden)
            .put("external_chat_id", chat.externalChatId).put("channel_type", chat.channelType)
            .put("auto_translate_text", chat.autoTranslateText).put("auto_translate_audio", chat.autoTranslateAudio)
            .put("can_categorize", canCategorize(chat)).put("remember_enabled", chat.rememberEnabled)
            .put("category_ids", JSONArray(chat.categoryIds.toList()))
            .put("is_self_chat", chat.isSelfChat).put("is_assistant", chat.isAssistant).put("is_wa_bot", false)
            .put("is_bot", chat.botId != null).put("read_only", chat.readOnly)
            .put("created_at", chat.createdAt)
    }

    /** A new chat from a seed entry or a `/stub/chats` body. */
    fun createChat(user: User, spec: JSONObject): Chat {
        // Without a channel_type, a chat on a named account takes that account's channel.
        val channel = spec.str("channel_type")?.lowercase()
            ?: spec.str("session_id")?.let { sessions[it]?.takeIf { s -> s.userId == user.id }?.channelType } ?: "whatsapp"
        val chatType = spec.str("chat_type")?.lowercase() ?: "dm"
        val chat: Chat
        if (channel == "flore") {
            val peer = spec.str("peer_email")?.let { userByEmail(it) ?: fail(404, "peer_not_found", "No user with that peer_email") }
            chat = when {
                peer != null -> linkFloreDm(user, peer).first
                chatType == "group" -> {
                    val gid = spec.str("group_id") ?: nextId("g")
                    Chat("flore:group:$gid", user.id, "flore", "group", spec.str("title") ?: "Group $gid").also {
                        it.groupId = gid
                        it.groupRole = spec.str("group_role") ?: "owner"
                        it.groupCanPin = spec.bool("can_pin_messages") ?: (it.groupRole == "owner" || it.groupRole == "admin")
                    }
                }
                else -> Chat("flore:user:" + nextId("p"), user.id, "flore", "dm", spec.str("title") ?: fail(400, "title_required", "title is required"))
            }
            chat.externalChatId = chat.externalChatId ?: chat.id
        } else {
            val title = spec.str("title") ?: fail(400, "title_required", "title is required")
            val session = spec.str("session_id")?.let { sessionOf(user, it) }
                ?: sessionsOf(user).firstOrNull { it.channelType == channel }
                ?: newSession(user, channel, "Linked account").also {
                    connectSession(it, "1555" + digits(7))
                    log("created connected $channel session ${it.id} for ${user.email} (phone +${it.phone})")
                }
            chat = Chat(spec.str("chat_id")?.takeIf { !user.chats.containsKey(it) } ?: nextId("c"), user.id, channel, chatType, title)
            chat.sessionId = session.id
            val phoneDigits = spec.str("phone_e164")?.filter { it.isDigit() } ?: ("1555" + digits(7))
            if (chatType == "dm" || chatType == "chat") chat.phoneE164 = "+$phoneDigits"
            chat.externalChatId = spec.str("external_chat_id") ?: when {
                chatType == "group" && channel == "whatsapp" -> "1203" + digits(14) + "@g.us"
                channel == "whatsapp" -> "$phoneDigits@s.whatsapp.net"
                else -> "$channel:" + digits(10)
            }
        }
        if (chat.createdAt.isEmpty()) chat.createdAt = stamp()
        spec.bool("hidden")?.let { chat.hidden = it }
        spec.bool("blocked")?.let { chat.blocked = it }
        spec.bool("muted")?.let { chat.muted = it }
        spec.bool("pinned")?.let { chat.pinned = it }
        spec.bool("takeover")?.let { chat.takeover = it }
        spec.bool("read_only")?.let { chat.readOnly = it }
        spec.str("peer_language")?.let { chat.peerLanguage = it }
        spec.optJSONArray("category_ids")?.let { ids ->
            for (i in 0 until ids.length()) ids.optString(i).takeIf { id -> categories.any { it.id == id } }?.let(chat.categoryIds::add)
        }
        user.chats[chat.id] = chat
        spec.optJSONArray("messages")?.let { list ->
            // Messages without a timestamp are spaced a minute apart, the last one just now.
            val base = nowMillis() - 1000L - (list.length() - 1) * 60_000L
            for (i in 0 until list.length()) {
                val item = list.optJSONObject(i) ?: continue
                val ts = item.str("timestamp")?.let(::isoToMillis)?.let(::iso) ?: iso(base + i * 60_000L)
                val direction = if (item.str("direction") == "outgoing") "outgoing" else "incoming"
                val m = addMessage(chat, direction, item.str("message_type") ?: "text", item.str("text"), item.str("sender_name"), ts, countUnread = false)
                if (direction == "outgoing") m.sendStatus = "sent"
            }
            chat.unreadCount = spec.optInt("unread_count", chat.messages.count { it.direction == "incoming" && it.readAt == null })
        }
        return chat
    }

    /** The two sides of a Flore direct chat between [a] and [b] (created when missing). */
    fun linkFloreDm(a: User, b: User): Pair<Chat, Chat> {
        fun side(owner: User, peer: User): Chat {
            val id = "flore:user:${peer.id}"
            return owner.chats.getOrPut(id) {
                Chat(id, owner.id, "flore", "dm", peer.displayName).also {
                    it.externalChatId = id
                    it.peerUserId = peer.id
                    it.createdAt = stamp()
                }
            }
        }
        return side(a, b) to side(b, a)
    }

    // ---- messages ----

    fun addMessage(
        chat: Chat, direction: String, type: String, text: String?, sender: String? = null,
        timestamp: String? = null, countUnread: Boolean = true,
    ): Message {
        val m = Message(nextId("m"), chat.id, direction, type, timestamp ?: stamp())
        m.text = text
        m.senderName = sender ?: if (direction == "incoming") chat.title else "You"
        if (direction == "incoming" && chat.externalChatId?.endsWith("@s.whatsapp.net") == true) {
            m.senderWaId = chat.externalChatId
        }
        insertSorted(chat, m)
        if (direction == "incoming" && countUnread) chat.unreadCount++
        return m
    }

    fun insertSorted(chat: Chat, message: Message) {
        var index = chat.messages.size
        while (index > 0 && chat.messages[index - 1].timestamp > message.timestamp) index--
        chat.messages.add(index, message)
    }

    fun findMessage(user: User, messageId: String, preferChatId: String? = null): Pair<Chat, Message>? {
        val ordered = listOfNotNull(preferChatId?.let { user.chats[it] }) + user.chats.values
        for (chat in ordered) chat.messages.firstOrNull { it.id == messageId }?.let { return chat to it }
        return null
    }

    fun translationJson(chat: Chat, message: Message): JSONObject? {
        if (message.direction != "incoming" || message.type == "system" || message.viewOnce) return null
        val text = message.text?.takeIf { it.isNotBlank() } ?: return null
        if (!chat.autoTranslateText && message.modelIndex == 0) return null
        return translate(text, readingLanguage(chat), message.modelIndex)
    }

    fun translate(text: String, target: String, modelIndex: Int = 0): JSONObject {
        val same = detectLanguage(text) == target
        val tag = if (modelIndex == 0) "[$target]" else "[$target #${modelIndex + 1}]"
        return JSONObject()
            .put("translated_text", if (same) text else "$tag $text")
            .put("target_language", target)
            .put("translation_status", if (same) "same_language" else "translated")
            .put("model", TRANSLATION_MODELS[modelIndex % TRANSLATION_MODELS.size])
    }

    fun mediaJson(ref: MediaRef): JSONObject {
        val stored = media[ref.mediaId]
        return JSONObject()
            .put("type", ref.type).put("mime_type", stored?.mime).put("url", "/v1/media/${ref.mediaId}")
            .put("available_on_server", stored != null).put("file_size", stored?.bytes?.size)
            .put("file_name", ref.fileName).put("caption", ref.caption)
            .put("transcription_status", ref.transcriptionStatus).put("transcription_text", ref.transcriptionText)
    }

    fun messageJson(chat: Chat, message: Message): JSONObject {
        val mediaMissing = message.media != null && media[message.media!!.mediaId] == null
        val translation = translationJson(chat, message)
        val variants = JSONArray()
        if (translation != null && message.modelIndex > 0) {
            for (i in 0..message.modelIndex) {
                val t = translate(message.text!!, readingLanguage(chat), i)
                variants.put(JSONObject().put("model", t.get("model")).put("text", t.get("translated_text"))
                    .put("status", t.get("translation_status")).put("target_language", t.get("target_language")))
            }
        }
        return JSONObject()
            .put("message_id", message.id).put("chat_id", chat.id).put("direction", message.direction)
            .put("message_type", message.type).put("sender_name", message.senderName).put("sender_wa_id", message.senderWaId)
            .put("message_timestamp", message.timestamp).put("original_text", message.text)
            .put("source_language", detectLanguage(message.text))
            .put("read_at", message.readAt).put("send_status", message.sendStatus)
            .put("is_view_once", message.viewOnce).put("is_pinned", message.isPinned).put("is_hidden", false)
            .put("media", message.media?.let(::mediaJson)).put("translation", translation).put("translations", variants)
            .put("reactions", JSONArray()).put("payload_json", message.payload)
            .put("forward_allowed", !message.viewOnce && !mediaMissing && message.type != "system")
            .put("forward_block_reason", when {
                message.viewOnce -> "view_once_not_forwardable"
                mediaMissing -> "source_unavailable"
                else -> null
            })
            .put("source_kind", "message").put("assistant_qa", message.assistantQa)
            .put("read_only", chat.readOnly)
    }

    // ---- sends ----

    fun sendJson(send: Send): JSONObject = JSONObject()
        .put("sendId", send.id).put("status", send.status).put("chatId", send.chatId).put("text", send.text)
        .put("externalMessageId", send.externalMessageId).put("errorMessage", send.errorMessage)
        .put("failureType", send.failureType).put("attemptCount", send.attemptCount)
        .put("lastAttemptAt", send.lastAttemptAt).put("queuedAt", send.queuedAt).put("sentAt", send.sentAt)
        .put("message_id", send.id)

    /**
     * Queues an outgoing message. Its message id equals the send id. Flore chats settle at once,
     * the others after about a second (or on the next GET of /sends).
     */
    fun enqueueSend(
        user: User, chat: Chat, text: String?, type: String = "text", mediaRef: MediaRef? = null,
        idempotencyKey: String? = null, prepare: (Message) -> Unit = {},
    ): Send {
        val queuedAt = stamp()
        val send = Send(nextId("snd"), chat.id, text ?: "", queuedAt, idempotencyKey)
        val m = Message(send.id, chat.id, "outgoing", type, queuedAt)
        m.text = text
        m.senderName = "You"
        m.media = mediaRef
        m.sendStatus = "pending"
        prepare(m)
        insertSorted(chat, m)
        chat.sends += send
        if (chat.channelType == "flore") {
            settleSend(user, chat, send)
        } else {
            schedule(1000) { settleSend(user, chat, send) }
        }
        return send
    }

    fun settleSend(user: User, chat: Chat, send: Send) {
        if (send.status != "pending" || user.chats[chat.id] !== chat) return
        val message = chat.messages.firstOrNull { it.id == send.id }
        send.attemptCount++
        send.lastAttemptAt = stamp()
        val session = sessions[chat.sessionId]
        when {
            chat.blocked -> {
                send.status = "failed"
                send.failureType = "chat_blocked"
                send.errorMessage = "This chat is blocked"
            }
            chat.channelType != "flore" && session?.status != "connected" -> {
                send.status = "failed"
                send.failureType = "session_not_connected"
                send.errorMessage = "The account for this chat is not connected"
            }
            else -> {
                send.status = "sent"
                send.sentAt = send.lastAttemptAt
                send.externalMessageId = "ext-${send.id}"
                message?.externalId = send.externalMessageId
                session?.lastSyncedAt = send.sentAt
            }
        }
        message?.sendStatus = send.status
        if (send.status == "sent" && message != null) onDelivered(user, chat, message)
    }

    /** What the other side does with a delivered message: a Flore peer receives it, bots answer. */
    private fun onDelivered(user: User, chat: Chat, message: Message) {
        val peer = chat.peerUserId?.let { users[it] }
        if (peer != null) {
            val (_, peerChat) = linkFloreDm(user, peer)
            val copy = addMessage(peerChat, "incoming", message.type, message.text, user.displayName)
            copy.media = message.media?.let { MediaRef(it.mediaId, it.type, it.fileName, it.caption) }
            if (peerChat.hidden && !peerChat.blocked) peerChat.hidden = false
        }
        if (message.type != "text" || message.assistantQa != null || message.text.isNullOrBlank() || message.payload?.has("forwarded_from") == true) return
        val bot = chat.botId?.let { user.bots[it] }
        when {
            bot != null -> addMessage(chat, "incoming", "text", "${bot.name} received: \u201c${message.text}\u201d (${message.text!!.length} characters)", bot.name)
            chat.isAssistant -> addMessage(chat, "incoming", "text",
                "You said \u201c${message.text}\u201d. Forward an image here and ask about it, or ask for a summary of a chat.", "Assistant")
        }
    }

    // ---- staging ----

    fun stagedBytes(user: User): Long = sessionsOf(user).sumOf { s -> s.staged.values.sumOf { c -> c.messages.sumOf { it.sizeBytes } } }

    /** Text and type of a staged message, read from its raw JSON. */
    fun parseStaged(raw: String): Pair<String, String?> {
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return "text" to raw
        val content = root.optJSONObject("message") ?: root
        content.str("conversation")?.let { return "text" to it }
        content.optJSONObject("extendedTextMessage")?.str("text")?.let { return "text" to it }
        for (key in content.keySet()) {
            val inner = content.optJSONObject(key) ?: continue
            if (key.endsWith("Message")) return key.removeSuffix("Message") to (inner.str("caption") ?: inner.str("text"))
        }
        return "text" to root.str("text")
    }

    /** Moves a staged chat into the session's chat list; returns the number of messages added. */
    fun importStaged(user: User, session: Session, staged: StagedChat): Int {
        val chat = user.chats.values.firstOrNull { it.sessionId == session.id && it.externalChatId == staged.externalChatId }
            ?: Chat(nextId("c"), user.id, session.channelType, staged.chatType, staged.title ?: staged.externalChatId).also {
                it.sessionId = session.id
                it.externalChatId = staged.externalChatId
                it.createdAt = stamp()
                staged.externalChatId.substringBefore('@').takeIf { p -> p.all(Char::isDigit) && staged.chatType != "group" }
                    ?.let { p -> it.phoneE164 = "+$p" }
                user.chats[it.id] = it
            }
        var added = 0
        for (sm in staged.messages) {
            if (chat.messages.any { it.externalId == sm.externalId }) continue
            val (type, text) = parseStaged(sm.rawJson)
            val m = addMessage(chat, if (sm.fromMe) "outgoing" else "incoming", type, text, timestamp = sm.timestamp, countUnread = false)
            m.externalId = sm.externalId
            // History carries no files: media messages point at media the server does not hold.
            if (type != "text") m.media = MediaRef(nextId("md"), type, null, text)
            if (sm.fromMe) m.sendStatus = "sent"
            added++
        }
        return added
    }

    // ---- seed ----

    fun applySeed(seed: JSONObject) {
        seed.str("update_version")?.let { updateVersion = it }
        if (seed.has("slot_limit")) defaultSlotLimit = seed.optInt("slot_limit", defaultSlotLimit)
        if (seed.has("staging_quota_bytes")) defaultStagingQuotaBytes = seed.optLong("staging_quota_bytes", defaultStagingQuotaBytes)
        seed.optJSONArray("categories")?.let { list ->
            categories.clear()
            for (i in 0 until list.length()) {
                val c = list.optJSONObject(i) ?: continue
                val names = c.optJSONObject("names")?.let { n -> n.keySet().associateWith { n.optString(it) } } ?: emptyMap()
                categories += Category(c.str("id") ?: nextId("cat"), c.str("name") ?: "Category", c.optInt("sort_order", (i + 1) * 10), names)
            }
        }
        seed.optJSONObject("telegram_passwords")?.let { pw -> pw.keySet().forEach { telegramPasswords[it.filter(Char::isDigit)] = pw.getString(it) } }
        val userSeeds = seed.optJSONArray("users") ?: JSONArray()
        val seeded = ArrayList<Pair<User, JSONObject>>()
        for (i in 0 until userSeeds.length()) {
            val spec = userSeeds.optJSONObject(i) ?: continue
            val email = spec.str("email") ?: continue
            // Only these keys are read; a "paid" key is ignored on purpose.
            val user = userByEmail(email) ?: createUser(email, spec.str("flore_id"), spec.str("password"), spec.str("display_name"))
            spec.str("reading_language")?.let { user.readingLanguage = it }
            spec.str("outgoing_language")?.let { user.outgoingLanguage = it }
            if (spec.has("slot_limit")) user.slotLimit = spec.optInt("slot_limit", user.slotLimit)
            if (spec.has("staging_quota_bytes")) user.stagingQuotaBytes = spec.optLong("staging_quota_bytes", user.stagingQuotaBytes)
            spec.optJSONObject("telegram_passwords")?.let { pw -> pw.keySet().forEach { user.telegramPasswords[it.filter(Char::isDigit)] = pw.getString(it) } }
            spec.optJSONArray("sessions")?.let { list -> for (j in 0 until list.length()) list.optJSONObject(j)?.let { seedSession(user, it) } }
            seeded += user to spec
        }
        // Chats and bots come second so a Flore chat can name a peer seeded later in the list.
        for ((user, spec) in seeded) {
            spec.optJSONArray("chats")?.let { list -> for (j in 0 until list.length()) list.optJSONObject(j)?.let { createChat(user, it) } }
            spec.optJSONArray("bots")?.let { list ->
                for (j in 0 until list.length()) list.optJSONObject(j)?.let { b -> createBot(user, b.str("name") ?: "Bot", b.str("persona")) }
            }
            log("seeded user ${user.email}: flore_id ${user.floreId}, password ${user.password}")
        }
    }

    private fun seedSession(user: User, spec: JSONObject) {
        val session = newSession(user, spec.str("channel_type")?.lowercase() ?: "whatsapp", spec.str("display_name"), spec.str("session_id"))
        val phone = spec.str("phone")?.filter(Char::isDigit)
        val status = spec.str("status") ?: if (phone != null) "connected" else "pending"
        if (phone != null) connectSession(session, phone)
        session.status = status
        spec.optJSONArray("contacts")?.let { list ->
            for (i in 0 until list.length()) {
                val c = list.optJSONObject(i) ?: continue
                session.contacts += Contact(nextId("ct"), c.str("display_name") ?: "Contact", c.str("phone_e164"), c.str("push_name"), c.str("about"))
            }
        }
        spec.optJSONArray("staged_chats")?.let { list ->
            for (i in 0 until list.length()) {
                val c = list.optJSONObject(i) ?: continue
                val ext = c.str("external_chat_id") ?: continue
                val staged = StagedChat(ext, c.str("chat_type") ?: "dm", c.str("title"))
                val msgs = c.optJSONArray("messages") ?: JSONArray()
                val base = nowMillis() - 86_400_000L
                for (j in 0 until msgs.length()) {
                    val m = msgs.optJSONObject(j) ?: continue
                    val raw = JSONObject().put("key", JSONObject().put("id", "x$j").put("remoteJid", ext).put("fromMe", m.optBoolean("from_me")))
                        .put("message", JSONObject().put("conversation", m.optString("text"))).toString()
                    val ts = m.str("timestamp")?.let(::isoToMillis)?.let(::iso) ?: iso(base + j * 60_000L)
                    staged.messages += StagedMessage(m.str("external_message_id") ?: "x$j", m.optBoolean("from_me"), ts, raw)
                }
                session.staged[ext] = staged
            }
        }
    }

    fun createBot(user: User, name: String, persona: String?): Bot {
        val id = nextId("bot")
        val chat = Chat("flore:bot:$id", user.id, "flore", "dm", name)
        chat.externalChatId = chat.id
        chat.botId = id
        chat.createdAt = stamp()
        user.chats[chat.id] = chat
        val bot = Bot(id, name, persona ?: "A plain bot called $name that repeats what it receives", chat.id, chat.createdAt)
        user.bots[id] = bot
        return bot
    }

    // ---- update feed ----

    /** A deterministic ~64 KiB installer file derived from the version. */
    fun prepareInstaller() {
        val out = java.io.ByteArrayOutputStream()
        out.write("Stand-in installer for version $updateVersion (not a real package)\n".toByteArray())
        var block = 0
        while (out.size() < 64 * 1024) {
            out.write(MessageDigest.getInstance("SHA-256").digest("$updateVersion:${block++}".toByteArray()))
        }
        installer = out.toByteArray()
        installerSha256 = sha256Hex(installer)
    }
}
