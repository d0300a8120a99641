/*
 * Wraps a JSON REST backend for chats, WhatsApp sessions, bots, contacts and messaging, and turns
 * each response into app-level objects. Each top-level function checks that credentials exist and
 * validates its input. It then builds a path with URL-encoded segments and calls one SharedHttp
 * method. SharedHttp's plain calls map error statuses to exceptions. Its WithStatus calls hand the
 * status back, so session creation, pairing, staging adoption and bot listing can branch on 402,
 * 404 or 409 themselves. Paging helpers build on fetchChatPage, pairing needs requestPairingCode's
 * request ID before pollPairingCode, and enqueueAndAwait chains an enqueue, pollSendResult (which
 * reads the shared mutable poll settings) and fetchMessages.
 */
package com.belneto.whatsappcompanion

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Default pause between send-status polls; with the 30 default attempts the sleeps add up to 60
 * 000 ms.
 */
internal const val SEND_POLL_INTERVAL_MS: Long = 2_000L
internal const val SEND_POLL_MAX_ATTEMPTS: Int = 30

/**
 * Active send-confirmation polling parameters. They start at the fixed
 * constants above and are mutable so callers can adjust the polling window.
 */
internal var activeSendPollIntervalMs: Long = SEND_POLL_INTERVAL_MS
/**
 * Both active values are plain top-level vars with no synchronization; pollSendResult reads them
 * once at the start of each call and clamps them, so a change only affects polls that start
 * afterwards.
 */
internal var activeSendPollMaxAttempts: Int = SEND_POLL_MAX_ATTEMPTS

/** Maximum number of chats a single history import request may carry. */
internal const val HISTORY_IMPORT_MAX_CHATS: Int = 30

/** Page size requested from `/v1/chats`. */
internal const val CHAT_PAGE_SIZE: Int = 100

/** Whether [count] chats may be imported in one request (1..[HISTORY_IMPORT_MAX_CHATS]). */
fun canImportHistoryChatCount(count: Int): Boolean =
    count in 1..HISTORY_IMPORT_MAX_CHATS

/**
 * Parses one WhatsApp session item; the session ID is read from `session_id`,
 * falling back to `id`.
 */
internal fun accountSessionFromJson(item: JSONObject): AccountSession {
    // When neither key yields a value the ID becomes the empty string rather than null;
    // createWhatsAppSession rejects such a session, while fetchAccountSessions keeps it.
    val sessionId = item.optionalString("session_id")
        ?: item.optionalString("id")
        ?: ""
    // An empty channel type is kept here; createWhatsAppSession replaces it with "whatsapp" for
    // sessions it has just created.
    val channelType = item.optionalString("channel_type") ?: ""
    // Arguments are positional, so their order must match the AccountSession constructor;
    // is_active is the only boolean and defaults to false when absent.
    return AccountSession(
        sessionId,
        channelType,
        item.optionalString("display_name"),
        item.optionalString("avatar_url"),
        item.optionalString("session_status"),
        item.optionalString("relink_required_kind"),
        item.optBoolean("is_active", false),
        item.optionalString("phone_jid"),
        item.optionalString("linked_at"),
        item.optionalString("last_synced_at"),
        item.optionalString("disconnect_reason"),
        item.optionalString("last_error"),
        item.optionalString("desired_state"),
    )
}

/** Lists every WhatsApp session of the signed-in account. */
internal fun fetchAccountSessions(config: AuthConfig): List<AccountSession> {
    // Fails with IllegalStateException before any network traffic when no credentials are
    // configured.
    check(config.hasCredentials) { "Not signed in" }
    val response = SharedHttp.getJson(config, "/v1/whatsapp/sessions")
    // A response without an items array is treated as having no sessions, not as an error.
    val items = response.optJSONArray("items") ?: return emptyList()
    // The capacity is only a hint; entries that are not JSON objects are skipped, so the list can
    // be shorter than the array.
    return buildList(items.length()) {
        for (i in 0 until items.length()) {
            items.optJSONObject(i)?.let { add(accountSessionFromJson(it)) }
        }
    }
}

/**
 * Accepts only a pairing phone number of 6-15 ASCII digits (after trimming);
 * anything else yields null.
 */
internal fun normalizeWhatsAppPairingPhone(value: String): String? =
    value.trim().takeIf { it.matches(Regex("[0-9]{6,15}")) }

/**
 * `POST /v1/whatsapp/sessions` with `channel_type = "whatsapp"` and an optional
 * trimmed, non-empty display name. A 402 means the session slot limit is reached.
 */
internal fun createWhatsAppSession(config: AuthConfig, displayName: String?): AccountSession {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    // The channel type is always fixed to whatsapp; callers cannot choose another.
    val body = JSONObject().put("channel_type", "whatsapp")
    // A null, empty or whitespace-only name leaves display_name out of the body entirely instead
    // of sending an empty string.
    displayName?.trim()?.takeIf { it.isNotEmpty() }?.let { body.put("display_name", it) }
    // The status-returning call is used so that 402 can be told apart from other failures; network
    // errors still propagate as exceptions.
    val response = SharedHttp.postJsonWithStatus(config, "/v1/whatsapp/sessions", body.toString())
    // Branches are tried in order, so 402 maps to SlotLimitException and every status outside
    // 200..299 other than 402 becomes IllegalStateException with the server's message.
    return when (response.statusCode) {
        402 -> throw SlotLimitException(response.body.serverMessage())
        in 200..299 -> {
            // The created session is parsed with the same reader as the session list.
            val session = accountSessionFromJson(response.body)
            // A 2xx body with neither session_id nor id yields an empty ID and is turned into an
            // error here.
            if (session.sessionId.isEmpty()) {
                throw IllegalStateException("Created WhatsApp session is missing its ID.")
            }
            // Fills in the channel type that was requested when the server omits it; a returned
            // "whatsapp" or any other non-empty type is kept.
            if (session.channelType.isEmpty()) session.copy(channelType = "whatsapp") else session
        }
        else -> throw IllegalStateException(response.body.serverMessage())
    }
}

/**
 * Requests a pairing code for [sessionId] and [phoneNumber]. A 409 carrying
 * `error_code: NUMBER_LINKED_ELSEWHERE` asks for takeover confirmation; any
 * other non-2xx response is a failure.
 */
internal fun requestPairingCode(
    config: AuthConfig,
    sessionId: String,
    phoneNumber: String,
    confirmTakeover: Boolean = false,
): PairingCodeRequest {
    // Validation order: credentials first, then session ID, then phone, so a missing login is
    // reported even when the inputs are bad too.
    check(config.hasCredentials) { "Not signed in" }
    // Trimming means " abc " and "abc" address the same session, and a whitespace-only ID fails
    // the require below with IllegalArgumentException.
    val normalizedSessionId = sessionId.trim()
    require(normalizedSessionId.isNotEmpty()) { "Session ID is required." }
    // Malformed input is rejected locally and never sent to the server.
    val normalizedPhone = normalizeWhatsAppPairingPhone(phoneNumber)
        ?: throw IllegalArgumentException(
            "Invalid phone number. Enter 6-15 digits including the country code.",
        )
    // The phone is sent normalized: " 4915123456789 " goes out as "4915123456789", while "+49 151"
    // never gets here because '+' and spaces are not digits.
    val body = JSONObject().put("phone_number", normalizedPhone)
    // confirm_takeover is only added when true, so a first attempt sends just the phone number.
    if (confirmTakeover) body.put("confirm_takeover", true)
    // URLEncoder applies form encoding, so a space in the ID becomes '+' and '/' becomes %2F,
    // keeping the ID a single path segment.
    val path = "/v1/whatsapp/sessions/${
        java.net.URLEncoder.encode(normalizedSessionId, "UTF-8")
    }/pairing-code"
    // Uses the status-returning call so the 409 body can be inspected for its error_code.
    val response = SharedHttp.postJsonWithStatus(config, path, body.toString())
    // A NumberLinkedElsewhereException lets the caller repeat this request with confirmTakeover =
    // true, which adds confirm_takeover to the body; any other 409 is a plain failure.
    return when (response.statusCode) {
        409 -> if (
            response.body.optString("error_code") == "NUMBER_LINKED_ELSEWHERE"
        ) {
            throw NumberLinkedElsewhereException(response.body.serverMessage())
        } else {
            throw IllegalStateException(response.body.serverMessage())
        }
        in 200..299 -> PairingCodeRequest(
            response.body.optionalString("request_id")
                ?: throw IllegalStateException("Pairing code request ID is missing."),
        )
        else -> throw IllegalStateException(response.body.serverMessage())
    }
}

/**
 * One GET of the pairing-code endpoint, split into three outcomes:
 * `pairing_code` present → code ready; HTTP 404 with `status: "pending"` →
 * keep waiting; any other non-2xx, or a 2xx without a code → failure.
 */
internal fun pollPairingCode(
    config: AuthConfig,
    sessionId: String,
    requestId: String,
): PairingCodeResult {
    // Both IDs are trimmed and must be non-empty, as in requestPairingCode, and the request ID
    // comes from the PairingCodeRequest that call returned.
    check(config.hasCredentials) { "Not signed in" }
    val normalizedSessionId = sessionId.trim()
    val normalizedRequestId = requestId.trim()
    require(normalizedSessionId.isNotEmpty()) { "Session ID is required." }
    require(normalizedRequestId.isNotEmpty()) { "Pairing request ID is required." }
    // Each ID is form-encoded separately so that neither can inject extra path segments.
    val encodedSessionId = java.net.URLEncoder.encode(normalizedSessionId, "UTF-8")
    val encodedRequestId = java.net.URLEncoder.encode(normalizedRequestId, "UTF-8")
    // The status-returning variant is needed because 404 here can mean "still pending" rather than
    // an error.
    val response = SharedHttp.getJsonWithStatus(
        config,
        "/v1/whatsapp/sessions/$encodedSessionId/pairing-code/$encodedRequestId",
    )
    // Requested, not ready yet: keep polling.
    if (response.statusCode == 404 && response.body.optString("status").equals("pending", ignoreCase = true)) {
        // Positional result: no code, no expiry, pending = true; the caller is expected to poll
        // again.
        return PairingCodeResult(null, null, true)
    }
    // A 404 whose status is not "pending" lands here and fails, as does every other non-2xx
    // status.
    if (response.statusCode !in 200..299) {
        throw IllegalStateException(response.body.serverMessage())
    }
    // An explicit `success: false` is a failure even on an HTTP 2xx response.
    if (response.body.has("success") && !response.body.optBoolean("success", false)) {
        throw IllegalStateException(response.body.serverMessage())
    }
    // A 2xx response without a pairing code is a failure, not a pending state, so pending is
    // reported only through the 404 path.
    val pairingCode = response.body.optionalString("pairing_code")
        ?: throw IllegalStateException("Pairing code response did not include a code.")
    // Positional result: the code, its optional expiry, and pending = false.
    return PairingCodeResult(
        pairingCode,
        response.body.optionalString("expires_at"),
        false,
    )
}

/**
 * Picks the most specific text available: message, then error, then detail, then a fixed fallback.
 * Because parseBody stores a non-JSON body under message, a plain-text error page also surfaces
 * here verbatim.
 */
private fun JSONObject.serverMessage(): String =
    optionalString("message")
        ?: optionalString("error")
        ?: optionalString("detail")
        ?: "Request failed"

/** Keeps only the page's chats that belong to the session [accountId]. */
internal fun ChatPage.narrowedToAccount(accountId: String): ChatPage =
    ChatPage(items.filter { it.sessionId == accountId }, nextCursor, completeness)

/**
 * One page of the inbox, with the paging cursor and the completeness block
 * kept instead of folded away into a bare list.
 */
internal fun fetchChatPage(
    config: AuthConfig,
    categoryId: String? = null,
    includeHidden: Boolean = false,
    includeTakeover: Boolean = false,
    offset: Int = 0,
): ChatPage {
    // Throws the same exception type as the check(...) calls elsewhere, but with a message that
    // asks for the base URL and API key.
    if (!config.hasCredentials) throw IllegalStateException("Enter base URL + API key first")
    // Builds the query in a fixed order: categoryId "a b" with offset 200 gives
    // "/v1/chats?limit=100&offset=200&category_id=a+b".
    val path = buildString {
        append("/v1/chats?limit=").append(CHAT_PAGE_SIZE)
        // Offset 0 is left out of the query, so the first page URL carries only the limit and
        // filters.
        if (offset > 0) append("&offset=").append(offset)
        // A null, empty or blank category ID means no category filter.
        if (!categoryId.isNullOrBlank()) {
            append("&category_id=")
            append(java.net.URLEncoder.encode(categoryId, "UTF-8"))
        }
        // Each flag is only sent when true; note the two flags use different value spellings, true
        // and 1, and both are sent as written.
        if (includeHidden) append("&include_hidden=true")
        if (includeTakeover) append("&include_takeover=1")
    }
    // getJson throws on any non-2xx status, so paging callers stop with that exception rather than
    // with a partial result.
    val response = SharedHttp.getJson(config, path)
    // A missing items array gives an empty page, which the paging loops treat as a short page.
    val arr = response.optJSONArray("items")
    val chats = buildList {
        if (arr != null) {
            // Non-object entries are skipped, so a page can hold fewer chats than the server
            // listed.
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(ChatSummary.fromJson(it)) }
        }
    }
    // Keeps the cursor and completeness alongside the chats so mayHaveMoreAfter can decide about
    // further pages.
    return ChatPage(
        chats,
        // A blank cursor means there is none.
        response.optString("next_cursor", "").ifBlank { null },
        ChatsCompleteness.fromJson(response.optJSONObject("completeness")),
    )
}

/** The first page of chats only. */
internal fun fetchChats(
    config: AuthConfig,
    categoryId: String? = null,
    includeHidden: Boolean = false,
    includeTakeover: Boolean = false,
): List<ChatSummary> = fetchChatPage(config, categoryId, includeHidden, includeTakeover).items

/**
 * Whether another page may follow [page]. A first page whose completeness names
 * the whole scope is exhaustive; otherwise a full page may have a successor.
 */
internal fun mayHaveMoreAfter(page: ChatPage, pageIndex: Int): Boolean =
    if (pageIndex == 0 && page.completeness.saysWholeScope) false
    else page.items.size >= CHAT_PAGE_SIZE

/**
 * Fetches up to [pages] inbox pages (at least one), deduplicating by chat ID.
 * A later page that adds no new chat marks the walk as stalled and stops it.
 */
internal fun fetchInboxPages(
    config: AuthConfig,
    pages: Int = 1,
    includeHidden: Boolean = false,
    includeTakeover: Boolean = false,
): InboxPage {
    // An insertion-ordered map keyed by chat ID keeps the server's order while deduplicating
    // across pages.
    val items = linkedMapOf<String, ChatSummary>()
    var pageCount = 0
    var mayHaveMore = false
    var completenessStalled = false
    // Requests at least one page even when pages is zero or negative; pages = 3 means offsets 0,
    // 100 and 200.
    for (pageIndex in 0 until pages.coerceAtLeast(1)) {
        // No category is passed, so the inbox walk always covers the unfiltered scope.
        val page = fetchChatPage(
            config,
            includeHidden = includeHidden,
            includeTakeover = includeTakeover,
            offset = pageIndex * CHAT_PAGE_SIZE,
        )
        pageCount += 1
        // The size before merging is what stall detection compares against.
        val beforePage = items.size
        // putIfAbsent keeps the first occurrence, so a chat repeated on a later page keeps its
        // earlier summary.
        page.items.forEach { item -> items.putIfAbsent(item.chatId, item) }
        // Recomputed for every page, so the final value describes only the last page fetched.
        mayHaveMore = mayHaveMoreAfter(page, pageIndex)
        // Example: page 1 returns 100 chats that all appeared on page 0; the map does not grow,
        // the walk is marked stalled and reports no more pages. Page 0 is exempt because an empty
        // first page is simply an empty inbox.
        if (pageIndex > 0 && items.size == beforePage) {
            completenessStalled = true
            mayHaveMore = false
            break
        }
        // A short page, or a first page whose completeness covers the whole scope, ends the walk
        // early.
        if (!mayHaveMore) break
    }
    // If the loop ran out of requested pages after a full page, mayHaveMore is still true, telling
    // the caller more can be fetched with a larger count.
    return InboxPage(
        items.values.toList(),
        mayHaveMore,
        pageCount,
        completenessStalled,
    )
}

/**
 * Walks `/v1/chats` page by page until a short page or [maxPages] pages,
 * deduplicating by chat ID (first occurrence wins).
 */
internal fun fetchAllChats(
    config: AuthConfig,
    categoryId: String? = null,
    includeHidden: Boolean = false,
    includeTakeover: Boolean = false,
    maxPages: Int = 50,
): ChatCollection {
    // Unlike fetchInboxPages, which clamps its count, a maxPages below 1 is rejected with
    // IllegalArgumentException.
    require(maxPages >= 1) { "maxPages must be at least 1" }
    // First occurrence wins across pages, matching fetchInboxPages.
    val items = linkedMapOf<String, ChatSummary>()
    var pagesFetched = 0
    var reachedEnd = false
    // At most maxPages requests are made; with the default 50 that is up to 5000 raw entries
    // before deduplication.
    for (pageIndex in 0 until maxPages) {
        val page = fetchChatPage(
            config,
            categoryId = categoryId,
            includeHidden = includeHidden,
            includeTakeover = includeTakeover,
            offset = pageIndex * CHAT_PAGE_SIZE,
        )
        // Counts every request made, including a final empty page.
        pagesFetched += 1
        page.items.forEach { item -> items.putIfAbsent(item.chatId, item) }
        // Only a page shorter than CHAT_PAGE_SIZE ends the walk; when the last real page holds
        // exactly 100 chats, one more request returns an empty page and sets reachedEnd.
        // Completeness and duplicate pages are not consulted here.
        if (page.items.size < CHAT_PAGE_SIZE) {
            reachedEnd = true
            break
        }
    }
    // reachedEnd is false when the walk stopped at maxPages on a full page, meaning the collection
    // may be incomplete.
    return ChatCollection(
        items.values.toList(),
        pagesFetched,
        reachedEnd,
    )
}

/**
 * `GET /v1/whatsapp/sessions/{sessionId}/importable-chats` — chats that can be
 * imported; entries without an external chat ID are skipped.
 */
internal fun fetchImportableChats(
    config: AuthConfig,
    sessionId: String,
    limit: Int = 200,
): List<ImportableChat> {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val normalizedSessionId = sessionId.trim()
    // A blank session ID fails with IllegalArgumentException before any request.
    require(normalizedSessionId.isNotEmpty()) { "Session ID is required." }
    val encodedSessionId = java.net.URLEncoder.encode(normalizedSessionId, "UTF-8")
    // The limit is clamped rather than rejected: 0 becomes 1 and 1000 becomes 500.
    val boundedLimit = limit.coerceIn(1, 500)
    val response = SharedHttp.getJson(
        config,
        "/v1/whatsapp/sessions/$encodedSessionId/importable-chats?limit=$boundedLimit",
    )
    // This endpoint lists its entries under chats, not items; a missing array gives an empty list.
    val chats = response.optJSONArray("chats") ?: return emptyList()
    return buildList(chats.length()) {
        for (i in 0 until chats.length()) {
            // continue inside buildList's loop skips just that entry; non-objects and entries
            // without a non-blank external ID are dropped.
            val chat = chats.optJSONObject(i) ?: continue
            val externalChatId = chat.optionalString("external_chat_id")
                ?.takeIf(String::isNotBlank) ?: continue
            // Missing fields get defaults: chat type "dm", counts 0, other text fields null.
            add(
                ImportableChat(
                    externalChatId,
                    chat.optionalString("chat_type") ?: "dm",
                    chat.optionalString("title"),
                    chat.optionalString("phone_e164"),
                    chat.optionalString("preview"),
                    chat.optionalString("last_message_at"),
                    chat.optInt("unread_count", 0),
                    chat.optInt("staged_count", 0),
                ),
            )
        }
    }
}

/**
 * `POST /v1/whatsapp/sessions/{sessionId}/import-chats` — imports the selected
 * chats (trimmed, non-empty, distinct; at most [HISTORY_IMPORT_MAX_CHATS]).
 */
internal fun importHistoryChats(
    config: AuthConfig,
    sessionId: String,
    externalChatIds: List<String>,
): ImportChatsResult {
    // Validation order is credentials, session ID, raw list size, then the normalized list.
    check(config.hasCredentials) { "Not signed in" }
    val normalizedSessionId = sessionId.trim()
    require(normalizedSessionId.isNotEmpty()) { "Session ID is required." }
    // Emptiness and the size limit are checked on the raw list, so 31 entries are refused even if
    // duplicates would shrink them to 30.
    require(externalChatIds.isNotEmpty()) { "Select at least one chat to import." }
    require(canImportHistoryChatCount(externalChatIds.size)) {
        "You can import at most $HISTORY_IMPORT_MAX_CHATS chats at once."
    }
    // Example: ["a", " a ", "b", ""] becomes ["a", "b"] after trimming, dropping empties and
    // removing duplicates.
    val normalizedExternalChatIds = externalChatIds
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
    // Catches a list that passed the size check but held only blank IDs.
    require(normalizedExternalChatIds.isNotEmpty()) { "Select at least one chat to import." }
    val encodedSessionId = java.net.URLEncoder.encode(normalizedSessionId, "UTF-8")
    // The IDs go out as a JSON array of strings under external_chat_ids.
    val body = JSONObject().put("external_chat_ids", JSONArray(normalizedExternalChatIds))
    // Uses a 120 000 ms timeout instead of the default 30 000 ms; postJson throws on any non-2xx
    // status.
    val response = SharedHttp.postJson(
        config,
        "/v1/whatsapp/sessions/$encodedSessionId/import-chats",
        body.toString(),
        120_000,
    )
    // A missing imported array is read as nothing imported.
    val importedJson = response.optJSONArray("imported") ?: JSONArray()
    val imported = buildList(importedJson.length()) {
        for (i in 0 until importedJson.length()) {
            val item = importedJson.optJSONObject(i) ?: continue
            // Entries without an external_chat_id are skipped; messages_imported defaults to 0.
            val externalChatId = item.optionalString("external_chat_id") ?: continue
            add(externalChatId to item.optInt("messages_imported", 0))
        }
    }
    // A missing failed array is read as no failures.
    val failedJson = response.optJSONArray("failed") ?: JSONArray()
    val failed = buildList(failedJson.length()) {
        for (i in 0 until failedJson.length()) {
            // Failed entries are accepted either as objects with external_chat_id or as bare
            // non-blank strings; any other value type is skipped.
            val failedId = when (val entry = failedJson.opt(i)) {
                is JSONObject -> entry.optionalString("external_chat_id")
                is String -> entry.takeIf(String::isNotBlank)
                else -> null
            } ?: continue
            add(failedId)
        }
    }
    // The result pairs each imported ID with its message count and lists failed IDs separately.
    return ImportChatsResult(imported, failed)
}

/**
 * `POST /v1/whatsapp/sessions/{targetSessionId}/adopt-staging` — moves staged
 * chats from [fromSessionId] into the target session.
 */
internal fun adoptStaging(
    config: AuthConfig,
    targetSessionId: String,
    fromSessionId: String,
): AdoptStagingResult {
    // Both IDs are trimmed and must be non-empty: the target goes into the path, the source into
    // the body.
    check(config.hasCredentials) { "Not signed in" }
    val normalizedTarget = targetSessionId.trim()
    val normalizedFrom = fromSessionId.trim()
    require(normalizedTarget.isNotEmpty()) { "Target session ID is required." }
    require(normalizedFrom.isNotEmpty()) { "Source session ID is required." }
    val encodedSessionId = java.net.URLEncoder.encode(normalizedTarget, "UTF-8")
    val body = JSONObject().put("from_session_id", normalizedFrom)
    // The status-returning call with a 60 000 ms timeout means error statuses, including 401 and
    // 402, are turned into IllegalStateException with the server's message below rather than into
    // SharedHttp's typed exceptions.
    val response = SharedHttp.postJsonWithStatus(
        config,
        "/v1/whatsapp/sessions/$encodedSessionId/adopt-staging",
        body.toString(),
        60_000,
    )
    if (response.statusCode !in 200..299) {
        throw IllegalStateException(response.body.serverMessage())
    }
    // All four counters default to 0 when the server omits them.
    return AdoptStagingResult(
        response.body.optInt("adopted_chats", 0),
        response.body.optInt("adopted_messages", 0),
        response.body.optInt("skipped_chats", 0),
        response.body.optInt("skipped_messages", 0),
    )
}

/** Looks up a single chat; a failed lookup yields null. */
internal fun fetchChat(config: AuthConfig, chatId: String): ChatSummary? {
    // The credential check sits outside the try, so a missing login still throws.
    check(config.hasCredentials) { "Not signed in" }
    // The chat ID is encoded as given, without trimming.
    val encodedChatId = java.net.URLEncoder.encode(chatId, "UTF-8")
    return try {
        // Anything that throws while fetching or parsing, including transport errors, is caught
        // below.
        ChatSummary.fromJson(SharedHttp.getJson(config, "/v1/chats/$encodedChatId"))
    } catch (_: Exception) {
        // Every Exception maps to null, so callers cannot tell "not found" from a network error.
        null
    }
}

/** `POST /v1/flore/self-chat` — opens (or creates) the account's own Flore conversation. */
internal fun openFloreSelfChat(config: AuthConfig): ChatSummary {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    // Posts an empty JSON object; the endpoint needs no parameters.
    val response = SharedHttp.postJson(config, "/v1/flore/self-chat", "{}")
    // A missing chat object or a blank chat_id is treated as no chat.
    val chat = response.optJSONObject("chat")?.takeIf { it.optString("chat_id").isNotBlank() }
        ?: throw IllegalStateException("No chat returned")
    // The channel type is always overwritten with "flore", whatever the server returned.
    return ChatSummary.fromJson(chat).copy(channelType = "flore")
}

/** `POST /v1/whatsapp/sessions/{sessionId}/self-chat` — the per-session self-chat. */
internal fun openSessionSelfChat(config: AuthConfig, sessionId: String): ChatSummary {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    // The session ID is encoded as given, without trimming.
    val encodedSessionId = java.net.URLEncoder.encode(sessionId, "UTF-8")
    val response = SharedHttp.postJson(
        config,
        "/v1/whatsapp/sessions/$encodedSessionId/self-chat",
        "{}",
    )
    // Same chat_id check as openFloreSelfChat, but the server's channel type is kept.
    return response.optJSONObject("chat")
        ?.takeIf { it.optString("chat_id").isNotBlank() }
        ?.let(ChatSummary::fromJson)
        ?: throw IllegalStateException("No chat returned")
}

/**
 * `GET /v1/bots` — lists the account's bots. The availability is derived from
 * the status code and the `code`/`error` field; when asleep, no bots are listed.
 */
internal fun fetchAiChannelBots(config: AuthConfig): AiChannelBotsResult {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    // The status-returning call lets an error status still feed the availability decision instead
    // of throwing first.
    val response = SharedHttp.getJsonWithStatus(config, "/v1/bots")
    // code takes precedence over error; both blank gives null.
    val errorCode = response.body.optString("code").takeIf(String::isNotBlank)
        ?: response.body.optString("error").takeIf(String::isNotBlank)
    // Availability is decided from the status and error code together by AiChannelInbox.
    val availability = AiChannelInbox.availability(response.statusCode, errorCode)
    // Returning before the status check means a response classified as asleep never throws, even
    // on an error status.
    if (availability == AiChannelAvailability.Asleep) return AiChannelBotsResult(availability, emptyList())
    // Any other non-2xx status fails, with at most 500 characters of the body in the message.
    if (response.statusCode !in 200..299) {
        throw IllegalStateException("HTTP ${response.statusCode}: ${response.body.toString().take(500)}")
    }
    val itemsJson = response.body.optJSONArray("items") ?: JSONArray()
    val items = buildList(itemsJson.length()) {
        for (i in 0 until itemsJson.length()) {
            val item = itemsJson.optJSONObject(i) ?: continue
            // Bots without a non-blank id are skipped; name may be an empty string when absent.
            val id = item.optString("id").takeIf(String::isNotBlank) ?: continue
            add(AiChannelBotDraft(id, item.optString("name"), item.optionalString("persona")))
        }
    }
    // Reaching here means a 2xx response that was not classified as asleep, so the bots are
    // reported as awake.
    return AiChannelBotsResult(AiChannelAvailability.Awake, items)
}

/** `GET /v1/bot-bindings` — maps each bot ID to its Flore conversation ID. */
internal fun fetchAiChannelFloreChatIds(config: AuthConfig): Map<String, String> {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val response = SharedHttp.getJson(config, "/v1/bot-bindings")
    // A missing items array gives an empty map.
    val items = response.optJSONArray("items") ?: return emptyMap()
    return buildMap {
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            // Only bindings whose channel type is flore, in any letter case, are kept.
            if (!item.optString("channel_type").equals("flore", ignoreCase = true)) continue
            val botId = item.optString("bot_id").takeIf(String::isNotBlank) ?: continue
            // Bindings missing a bot ID or a conversation ID are skipped; a bot listed twice keeps
            // the later conversation ID.
            item.optString("conversation_id").takeIf(String::isNotBlank)?.let { put(botId, it) }
        }
    }
}

/** `POST /v1/bots` — creates a bot and returns it with its chat ID and bot user ID. */
internal fun createAiChannelBot(config: AuthConfig, name: String): AiChannelBotCreateResult {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    // The name is trimmed before sending, and a blank name fails with IllegalArgumentException.
    val trimmedName = name.trim()
    require(trimmedName.isNotEmpty()) { "Bot name is required." }
    val body = JSONObject().put("name", trimmedName).toString()
    val response = SharedHttp.postJson(config, "/v1/bots", body)
    // The bot is read from the nested item object, and an item without a non-blank id counts as no
    // bot.
    val item = response.optJSONObject("item")
        ?.let { nested ->
            nested.optString("id").takeIf(String::isNotBlank)?.let { id ->
                AiChannelBotDraft(id, nested.optString("name"), nested.optionalString("persona"))
            }
        }
        ?: throw IllegalStateException("No bot returned")
    // A blank or missing chat_id is an error even when the bot itself was returned.
    val chatId = response.optString("chat_id").takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("No chat returned")
    // Unlike chat_id, bot_user_id is not required and is the empty string when absent.
    val botUserId = response.optString("bot_user_id")
    return AiChannelBotCreateResult(item, chatId, botUserId)
}

/** Reads the account's assistant-memory flag from `GET /v1/auth/whoami`. */
internal fun fetchAssistantMemoryEnabled(config: AuthConfig): Boolean {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val response = SharedHttp.getJson(config, "/v1/auth/whoami")
    // Both a missing preferences object and a missing flag read as false.
    return response.optJSONObject("preferences")?.optBoolean("assistant_memory_enabled", false) ?: false
}

/** Reads language preferences from `GET /v1/auth/whoami`; absent or blank values fall back to defaults. */
internal fun fetchUserPreferences(config: AuthConfig): SharedHttp.UserPreferences {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val prefs = SharedHttp.getJson(config, "/v1/auth/whoami").optJSONObject("preferences")
    // Blank values fall back too: reading_language "" becomes "zh", and a missing preferences
    // object gives "zh", "en", "auto".
    return SharedHttp.UserPreferences(
        prefs?.optString("reading_language", "zh")?.takeIf(String::isNotBlank) ?: "zh",
        prefs?.optString("outgoing_language", "en")?.takeIf(String::isNotBlank) ?: "en",
        prefs?.optString("ui_language", "auto")?.takeIf(String::isNotBlank) ?: "auto",
    )
}

/** `PUT /v1/auth/preferences` — sends only the non-blank language values. */
internal fun updateUserPreferences(
    config: AuthConfig,
    readingLanguage: String? = null,
    outgoingLanguage: String? = null,
    uiLanguage: String? = null,
): JSONObject {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    // With every argument null or blank, the body sent is just {}.
    val body = JSONObject()
    readingLanguage?.takeIf(String::isNotBlank)?.let { body.put("reading_language", it) }
    outgoingLanguage?.takeIf(String::isNotBlank)?.let { body.put("outgoing_language", it) }
    uiLanguage?.takeIf(String::isNotBlank)?.let { body.put("ui_language", it) }
    // The server's response is returned unparsed for the caller to read.
    return SharedHttp.putJson(config, "/v1/auth/preferences", body.toString())
}

/** `PATCH /v1/chats/{id}/settings` for the contact-memory flag; returns the stored value if echoed. */
fun updateChatRememberEnabled(config: AuthConfig, chatId: String, enabled: Boolean): Boolean? {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encodedChatId = java.net.URLEncoder.encode(chatId, "UTF-8")
    val body = JSONObject().put("remember_enabled", enabled)
    val response = SharedHttp.patchJson(config, "/v1/chats/$encodedChatId/settings", body.toString())
    // A response without an item object means the new value is unknown, reported as null.
    val item = response.optJSONObject("item") ?: return null
    // The result is three-state: true, false, or null when the key is absent or JSON null.
    return if (item.has("remember_enabled") && !item.isNull("remember_enabled")) {
        item.optBoolean("remember_enabled")
    } else {
        null
    }
}

/** `POST /v1/assistant/contacts/{chatId}/profile` — the contact profile and its follow-ups. */
fun fetchContactProfile(config: AuthConfig, chatId: String): ContactProfileResult {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encodedChatId = java.net.URLEncoder.encode(chatId, "UTF-8")
    // A POST with an empty body and a 45 000 ms timeout.
    val response = SharedHttp.postJson(
        config,
        "/v1/assistant/contacts/$encodedChatId/profile",
        "{}",
        45_000,
    )
    // A missing follow_ups array gives an empty list.
    val followUpsJson = response.optJSONArray("follow_ups")
    val followUps = if (followUpsJson != null) {
        buildList(followUpsJson.length()) {
            for (i in 0 until followUpsJson.length()) {
                // Each follow-up is converted to text, trimmed, and dropped if blank.
                followUpsJson.optString(i).trim().takeIf(String::isNotBlank)?.let(::add)
            }
        }
    } else {
        emptyList()
    }
    // Missing flags read as false and missing texts as null.
    return ContactProfileResult(
        response.optionalString("profile_summary"),
        followUps,
        response.optionalString("generated_at"),
        response.optBoolean("stale", false),
        response.optBoolean("memory_enabled", false),
    )
}

/** `POST /v1/assistant/contacts/{chatId}/notes` — adds a note to the contact's memory. */
fun submitContactNote(config: AuthConfig, chatId: String, content: String) {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encodedChatId = java.net.URLEncoder.encode(chatId, "UTF-8")
    // The note content is sent unchanged, without trimming or a length cap.
    val body = JSONObject().put("content", content)
    // The response is ignored; errors still surface as exceptions from postJson.
    SharedHttp.postJson(
        config,
        "/v1/assistant/contacts/$encodedChatId/notes",
        body.toString(),
        45_000,
    )
}

/**
 * `PATCH /v1/chats/{chatId}/settings` — sends only the given flags (and
 * `clear_messages` when requested) and returns the values the server echoes.
 */
internal fun updateChatFlags(
    config: AuthConfig,
    chatId: String,
    notificationsMuted: Boolean? = null,
    isPinned: Boolean? = null,
    isBlocked: Boolean? = null,
    isHidden: Boolean? = null,
    shareReadTypingStatus: Boolean? = null,
    disappearingMessagesEnabled: Boolean? = null,
    contactGender: String? = null,
    clearMessages: Boolean = false,
): ChatFlagsResult {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encodedChatId = java.net.URLEncoder.encode(chatId, "UTF-8")
    val body = JSONObject()
    // Only non-null arguments become fields, so a call that sets just isPinned leaves every other
    // setting untouched.
    notificationsMuted?.let { body.put("notifications_muted", it) }
    isPinned?.let { body.put("is_pinned", it) }
    isBlocked?.let { body.put("is_blocked", it) }
    isHidden?.let { body.put("is_hidden", it) }
    shareReadTypingStatus?.let { body.put("share_read_typing_status", it) }
    disappearingMessagesEnabled?.let { body.put("disappearing_messages_enabled", it) }
    // The gender string is sent as given; an empty string is sent rather than omitted.
    contactGender?.let { body.put("contact_gender", it) }
    // clear_messages is only sent when true; false is never sent.
    if (clearMessages) body.put("clear_messages", true)
    val response = SharedHttp.patchJson(config, "/v1/chats/$encodedChatId/settings", body.toString())
    // item may be null; flagValue accepts a null receiver and yields null for every flag.
    val item = response.optJSONObject("item")
    // Each field reports what the server echoed, or null when it did not echo that setting.
    return ChatFlagsResult(
        item.flagValue("notifications_muted"),
        item.flagValue("is_pinned"),
        item.flagValue("is_blocked"),
        item.flagValue("is_hidden"),
        item.flagValue("share_read_typing_status"),
        item.flagValue("disappearing_messages_enabled"),
        item
            ?.takeIf { it.has("contact_gender") && !it.isNull("contact_gender") }
            ?.optString("contact_gender"),
    )
}

/**
 * Returns null for a null object, a missing key or a JSON null; {"is_pinned": true} gives true for
 * is_pinned and null for is_hidden.
 */
private fun JSONObject?.flagValue(name: String): Boolean? =
    this?.takeIf { it.has(name) && !it.isNull(name) }?.optBoolean(name)

/** `GET /v1/chats/{id}/tone` — the chat's default tone, or empty when unset. */
fun fetchChatTone(config: AuthConfig, chatId: String): String {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encodedChatId = java.net.URLEncoder.encode(chatId, "UTF-8")
    val response = SharedHttp.getJson(config, "/v1/chats/$encodedChatId/tone")
    // The response key is camelCase defaultTone; a missing key gives "".
    return response.optString("defaultTone", "")
}

/** `PUT /v1/chats/{id}/tone` — stores the chat's default tone. */
fun updateChatTone(config: AuthConfig, chatId: String, tone: String) {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encodedChatId = java.net.URLEncoder.encode(chatId, "UTF-8")
    // The tone is sent exactly as passed, and the response is ignored.
    val body = JSONObject().put("tone", tone)
    SharedHttp.putJson(config, "/v1/chats/$encodedChatId/tone", body.toString())
}

/** `PUT /v1/chats/{id}/contact-remark` — a blank remark clears it (sent as JSON null). */
internal fun updateContactRemark(config: AuthConfig, chatId: String, remark: String?) {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encodedChatId = URLEncoder.encode(chatId, "UTF-8")
    // A null, empty or whitespace-only remark becomes null here, meaning "clear".
    val normalizedRemark = remark?.trim()?.takeIf(String::isNotBlank)
    // JSONObject.NULL keeps the key in the body as JSON null; putting a Kotlin null into an
    // org.json object would drop the key instead.
    val body = JSONObject().put("remark", normalizedRemark ?: JSONObject.NULL)
    SharedHttp.putJson(config, "/v1/chats/$encodedChatId/contact-remark", body.toString())
}

/** `PUT /v1/flore/contacts/{peerUserId}/remark` — a blank remark clears it (sent as JSON null). */
internal fun updateFloreContactRemark(config: AuthConfig, peerUserId: String, remark: String?) {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encodedPeerUserId = URLEncoder.encode(peerUserId, "UTF-8")
    // Same clearing rule as updateContactRemark: blank means clear.
    val normalizedRemark = remark?.trim()?.takeIf(String::isNotBlank)
    // JSONObject.NULL keeps the remark key present, so the server receives an explicit null.
    val body = JSONObject().put("remark", normalizedRemark ?: JSONObject.NULL)
    SharedHttp.putJson(config, "/v1/flore/contacts/$encodedPeerUserId/remark", body.toString())
}

/** `POST /v1/chats/{id}/report` — reports a chat, optionally with details and blocking it. */
internal fun reportChat(
    config: AuthConfig,
    chatId: String,
    reason: String,
    detail: String? = null,
    blockChat: Boolean = false,
) {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encodedChatId = URLEncoder.encode(chatId, "UTF-8")
    // The reason is sent unvalidated; only the detail is trimmed.
    val body = JSONObject().put("reason", reason)
    // The detail goes out under the key details and is omitted when blank.
    detail?.trim()?.takeIf(String::isNotBlank)?.let { body.put("details", it) }
    // block_chat is only sent when true.
    if (blockChat) body.put("block_chat", true)
    SharedHttp.postJson(config, "/v1/chats/$encodedChatId/report", body.toString())
}

/** `GET /v1/categories` (optionally localized by [lang]), sorted by sort order. */
internal fun fetchCategories(config: AuthConfig, lang: String? = null): List<CategorySummary> {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Log in first" }
    val path = buildString {
        append("/v1/categories")
        // A blank or null lang means no query string; otherwise the language is form-encoded.
        lang?.takeIf(String::isNotBlank)?.let { append("?lang=").append(URLEncoder.encode(it, "UTF-8")) }
    }
    val response = SharedHttp.getJson(config, path)
    // A missing items array gives an empty list.
    val items = response.optJSONArray("items") ?: return emptyList()
    return buildList {
        for (i in 0 until items.length()) {
            // Non-object entries are skipped. sortedBy is stable, so categories with equal sort
            // order keep the server's order.
            items.optJSONObject(i)?.let { add(CategorySummary.fromJson(it)) }
        }
    }.sortedBy { it.sortOrder }
}

/** The chat's category set and whether it may be categorized. */
fun fetchChatCategories(config: AuthConfig, chatId: String): ChatCategoriesResult {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    // The chat ID is form-encoded as given, without trimming.
    val response = SharedHttp.getJson(config, "/v1/chats/${java.net.URLEncoder.encode(chatId, "UTF-8")}/categories")
    // Missing can_categorize reads as false, and a missing category list as an empty set.
    return ChatCategoriesResult(
        response.stringSet("category_ids"),
        response.optBoolean("can_categorize", false),
    )
}

/**
 * Returns the set the server echoes after the replace, which may differ from ids; a response
 * without category_ids gives an empty set.
 */
fun updateChatCategories(config: AuthConfig, chatId: String, ids: Set<String>): Set<String> {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    // Replaces the whole category set in one call.
    val body = JSONObject().put("category_ids", org.json.JSONArray(ids.toList()))
    // Uses PUT and throws on any non-2xx status.
    val response = SharedHttp.putJson(config, "/v1/chats/${java.net.URLEncoder.encode(chatId, "UTF-8")}/categories", body.toString())
    return response.stringSet("category_ids")
}

/**
 * Reads a string array into a set: blank entries are dropped and duplicates collapse.
 */
private fun JSONObject.stringSet(name: String): Set<String> {
    // A missing array gives an empty set.
    val items = optJSONArray(name) ?: return emptySet()
    return buildSet {
        for (i in 0 until items.length()) {
            items.optString(i).takeIf(String::isNotBlank)?.let(::add)
        }
    }
}

/**
 * Lists contacts from the items array, skipping non-object entries.
 */
fun fetchFloreContacts(config: AuthConfig): List<FloreContactSummary> {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Log in first" }
    val response = SharedHttp.getJson(config, "/v1/flore/contacts")
    // A missing items array gives an empty list.
    val arr = response.optJSONArray("items") ?: return emptyList()
    return buildList { for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(FloreContactSummary.fromJson(it)) } }
}

/**
 * Lists the session's contacts with a fixed limit of 1000 and no paging; the session ID is not
 * trimmed.
 */
fun fetchWhatsAppContacts(config: AuthConfig, sessionId: String): List<WhatsAppContactSummary> {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Log in first" }
    val encoded = java.net.URLEncoder.encode(sessionId, "UTF-8")
    val response = SharedHttp.getJson(config, "/v1/whatsapp/sessions/$encoded/contacts?limit=1000")
    // A missing items array gives an empty list.
    val arr = response.optJSONArray("items") ?: return emptyList()
    return buildList { for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(WhatsAppContactSummary.fromJson(it)) } }
}

/**
 * One page of messages ending before the optional cursor.
 */
fun fetchMessages(config: AuthConfig, chatId: String, before: String? = null, limit: Int = 100): List<ChatMessage> {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encChat = java.net.URLEncoder.encode(chatId, "UTF-8")
    // The limit is clamped: 0 becomes 1 and 500 becomes 100.
    val effectiveLimit = limit.coerceIn(1, 100)
    // A null or blank cursor adds nothing, so the newest page is requested.
    val beforeParam = before?.takeIf { it.isNotBlank() }?.let { "&before=" + java.net.URLEncoder.encode(it, "UTF-8") } ?: ""
    // include_original=true is always requested.
    val response = SharedHttp.getJson(config, "/v1/chats/$encChat/messages?limit=$effectiveLimit&include_original=true$beforeParam")
    // A missing items array gives an empty list.
    val items = response.optJSONArray("items") ?: return emptyList()
    return buildList { for (i in 0 until items.length()) items.optJSONObject(i)?.let { add(ChatMessage.fromJson(it)) } }
}

/**
 * One page of the merged history (`GET /v1/chats/{id}/merged-history`),
 * paged backwards with `before`/`next_cursor`, plus its segments.
 */
fun fetchMergedHistory(config: AuthConfig, chatId: String, before: String? = null, limit: Int = 100): MergedHistoryPage {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encChat = java.net.URLEncoder.encode(chatId, "UTF-8")
    // Same clamping and cursor handling as fetchMessages.
    val effectiveLimit = limit.coerceIn(1, 100)
    val beforeParam = before?.takeIf { it.isNotBlank() }?.let { "&before=" + java.net.URLEncoder.encode(it, "UTF-8") } ?: ""
    // include_original=true is always requested.
    val response = SharedHttp.getJson(config, "/v1/chats/$encChat/merged-history?limit=$effectiveLimit&include_original=true$beforeParam")
    val items = response.optJSONArray("items")
    // A missing items array gives no messages instead of failing.
    val parsedItems = buildList { if (items != null) for (i in 0 until items.length()) items.optJSONObject(i)?.let { add(ChatMessage.fromJson(it)) } }
    val segmentsJson = response.optJSONArray("segments")
    // A missing segments array gives no segments; non-object entries are skipped.
    val parsedSegments = buildList { if (segmentsJson != null) for (i in 0 until segmentsJson.length()) segmentsJson.optJSONObject(i)?.let { add(MergedHistorySegment.fromJson(it)) } }
    // next_cursor is handed back for the caller to pass as before on the next page.
    return MergedHistoryPage(parsedItems, response.optionalString("next_cursor"), parsedSegments)
}

/**
 * The complete pinned set, paged until the server cursor is absent. A
 * repeated cursor also ends the paging so it cannot loop forever.
 */
fun fetchPinnedMessages(config: AuthConfig, chatId: String): PinnedMessagesSnapshot {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encChat = java.net.URLEncoder.encode(chatId, "UTF-8")
    // Keyed by message ID, so a message seen on two pages appears once; a later copy replaces the
    // earlier one but keeps its original position.
    val byId = linkedMapOf<String, ChatMessage>()
    // Holds every cursor already followed, which is what ends a cycle.
    val seen = linkedSetOf<String>()
    var cursor: String? = null
    var totalCount = 0
    // The first request has no cursor, so the loop always makes at least one request.
    do {
        val beforeParam = cursor?.let { "&before=" + java.net.URLEncoder.encode(it, "UTF-8") }.orEmpty()
        val response = SharedHttp.getJson(
            config,
            "/v1/chats/$encChat/pinned-messages?limit=100&include_original=true$beforeParam",
        )
        // A page without total_count keeps the previous value, so one report early on carries
        // through the walk.
        totalCount = response.optInt("total_count", totalCount)
        val items = response.optJSONArray("items")
        if (items != null) {
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val message = ChatMessage.fromJson(item)
                byId[message.messageId] = message
            }
        }
        // A missing cursor ends paging.
        val next = response.optionalString("next_cursor")
        // seen.add returns false for a repeat: cursors c1, c2, then c1 again stop after the third
        // request.
        cursor = next?.takeIf(seen::add)
    } while (cursor != null)
    // The total count comes from the server and may differ from the number of messages collected.
    return PinnedMessagesSnapshot(byId.values.toList(), totalCount)
}

/** The caller's role in a Flore group and whether it may pin messages there. */
internal fun fetchFloreGroupPinAccess(config: AuthConfig, groupId: String): FloreGroupPinAccess {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val gid = java.net.URLEncoder.encode(groupId, "UTF-8")
    val response = SharedHttp.getJson(config, "/v1/flore/groups/$gid")
    // A response without a group object fails with "Group not found".
    val group = response.optJSONObject("group") ?: throw IllegalStateException("Group not found")
    // A missing permissions object or flag reads as no pin permission; role may be null.
    return FloreGroupPinAccess(
        group.optionalString("role"),
        group.optJSONObject("permissions")?.optBoolean("can_pin_messages") ?: false,
    )
}

/**
 * `POST /v1/chats/{chatId}/messages/{messageId}/pin` — sets the message's pin
 * state to [pinned] and returns the state the server reports.
 */
fun updateMessagePinned(config: AuthConfig, chatId: String, messageId: String, pinned: Boolean): Boolean {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encChat = java.net.URLEncoder.encode(chatId, "UTF-8")
    val encMessage = java.net.URLEncoder.encode(messageId, "UTF-8")
    // The same endpoint pins and unpins; the body carries the wanted state.
    val body = JSONObject().put("pinned", pinned)
    val response = SharedHttp.postJson(config, "/v1/chats/$encChat/messages/$encMessage/pin", body.toString())
    // Falls back to the requested state when the server does not echo one.
    return response.optBoolean("is_pinned", pinned)
}

/** `PUT /v1/chats/{id}/preferences` — sends only the given preference fields. */
fun updateChatPreferences(
    config: AuthConfig,
    chatId: String,
    readingLanguage: String? = null,
    outgoingLanguage: String? = null,
    autoTranslateAudio: Boolean? = null,
    autoTranslateText: Boolean? = null,
): JSONObject {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encodedChatId = java.net.URLEncoder.encode(chatId, "UTF-8")
    val body = JSONObject()
    // Only null is omitted; unlike updateUserPreferences, blank language strings are still sent.
    readingLanguage?.let { body.put("reading_language", it) }
    outgoingLanguage?.let { body.put("outgoing_language", it) }
    autoTranslateAudio?.let { body.put("auto_translate_audio", it) }
    autoTranslateText?.let { body.put("auto_translate_text", it) }
    // The server's response is returned unparsed.
    return SharedHttp.putJson(config, "/v1/chats/$encodedChatId/preferences", body.toString())
}

/** `POST /v1/chats/{id}/mark-read` — marks the chat as read. */
internal fun markChatRead(config: AuthConfig, chatId: String) {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encChat = java.net.URLEncoder.encode(chatId, "UTF-8")
    // The body is an empty object and the response is ignored.
    SharedHttp.postJson(config, "/v1/chats/$encChat/mark-read", "{}")
}

/** Reads the current transient chat state without marking messages read. */
fun fetchLiveChatState(config: AuthConfig, chatId: String, after: String? = null): ChatLiveState {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encodedChatId = java.net.URLEncoder.encode(chatId, "UTF-8")
    val path = buildString {
        // A fixed limit of 100 with original text included.
        append("/v1/chats/").append(encodedChatId).append("/live?limit=100&include_original=true")
        // A null or blank after omits the cursor.
        if (!after.isNullOrBlank()) {
            append("&after=").append(java.net.URLEncoder.encode(after, "UTF-8"))
        }
    }
    // All parsing is left to ChatLiveState.fromJson.
    return ChatLiveState.fromJson(SharedHttp.getJson(config, path))
}

/** Enqueues a text message (at most 2000 characters); blank text sends nothing. */
fun sendMessage(config: AuthConfig, chatId: String, text: String): SendEnqueueResult? {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    // Whitespace-only input is refused; non-blank text is sent unchanged.
    if (text.isBlank()) return null
    // The chat ID is form-encoded as given, without trimming.
    val encodedChatId = java.net.URLEncoder.encode(chatId, "UTF-8")
    // Longer text is cut silently: a 2500-character message sends its first 2000 characters.
    val body = JSONObject().put("customText", text.take(2000)).toString()
    // postJson throws on any non-2xx status.
    val response = SharedHttp.postJson(config, "/v1/chats/$encodedChatId/send", body)
    // The enqueue result carries the send ID that enqueueAndAwait polls for.
    return SendEnqueueResult.fromJson(response)
}

/** Request body for reply-candidate generation. */
internal fun replyGenerationBody(intent: String): JSONObject =
    JSONObject().put("intent", intent)

/** Request body for sending one generated reply candidate. */
internal fun replyCandidateSendBody(replyId: String, candidateIndex: Int): JSONObject =
    JSONObject().put("replyId", replyId).put("candidateIndex", candidateIndex)

/** `POST /v1/chats/{id}/reply` — generates reply candidates for [intent]. */
internal fun generateReplyCandidates(config: AuthConfig, chatId: String, intent: String): ReplyCandidatesResult {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    // A blank intent fails with IllegalArgumentException before any request.
    if (intent.isBlank()) throw IllegalArgumentException("Intent cannot be blank")
    val encodedChatId = URLEncoder.encode(chatId, "UTF-8")
    // A 60 000 ms timeout plus the extra X-Flore-Reply-Billing header, which SharedHttp adds after
    // its default headers.
    val response = SharedHttp.postJson(
        config,
        "/v1/chats/$encodedChatId/reply",
        replyGenerationBody(intent).toString(),
        60_000,
        mapOf("X-Flore-Reply-Billing" to "1"),
    )
    // All parsing of the candidates is left to ReplyCandidatesResult.fromJson.
    return ReplyCandidatesResult.fromJson(response)
}

/** Sends the chosen reply candidate through `POST /v1/chats/{id}/send`. */
internal fun sendReplyCandidate(config: AuthConfig, chatId: String, replyId: String, candidateIndex: Int): JSONObject {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encodedChatId = URLEncoder.encode(chatId, "UTF-8")
    // Uses the same send endpoint as sendMessage, but the body names a generated reply instead of
    // customText, and the raw JSON is returned rather than a SendEnqueueResult.
    return SharedHttp.postJson(
        config,
        "/v1/chats/$encodedChatId/send",
        replyCandidateSendBody(replyId, candidateIndex).toString(),
    )
}

/** `POST /v1/translate` — translates up to 5000 characters of [text]. */
internal fun translateText(
    config: AuthConfig,
    text: String,
    targetLanguage: String,
    sourceLanguage: String? = null,
): TranslateTextResult {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    // Text beyond 5000 characters is cut before sending.
    val body = JSONObject().put("text", text.take(5000)).put("target_language", targetLanguage)
    // The source language is only sent when non-blank; otherwise the server is left to detect it.
    if (!sourceLanguage.isNullOrBlank()) body.put("source_language", sourceLanguage)
    // A 45 000 ms timeout; postJson throws on any non-2xx status.
    val response = SharedHttp.postJson(config, "/v1/translate", body.toString(), 45_000)
    // The translation is trimmed, so a whitespace-only result counts as none.
    val translated = response.optString("translated_text", "").trim()
    // An empty result is an error rather than an empty translation.
    if (translated.isBlank()) throw IllegalStateException("No translation returned")
    return TranslateTextResult(translated, response.optionalString("detected_language"))
}

/** `POST /v1/messages/{id}/transcribe` — transcribes a voice message. */
internal fun transcribeMessage(config: AuthConfig, messageId: String, refresh: Boolean = false): TranscribeResult {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encodedMessageId = URLEncoder.encode(messageId, "UTF-8")
    val body = JSONObject()
    // refresh is only sent when true; otherwise the body is {}.
    if (refresh) body.put("refresh", true)
    // A 60 000 ms timeout; postJson throws on any non-2xx status.
    val response = SharedHttp.postJson(config, "/v1/messages/$encodedMessageId/transcribe", body.toString(), 60_000)
    // status defaults to "unknown", and blank text or language becomes null.
    return TranscribeResult(
        response.optString("status", "unknown"),
        response.optString("transcription_text", "").takeIf(String::isNotBlank),
        response.optString("source_language", "").takeIf(String::isNotBlank),
    )
}

/** `POST /v1/messages/{id}/translate` — re-translates a message; null when no translation is returned. */
internal fun retranslateMessage(
    config: AuthConfig,
    messageId: String,
    refresh: Boolean = false,
    nextModel: Boolean = false,
    model: String? = null,
): MessageTranslation? {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encodedMessageId = URLEncoder.encode(messageId, "UTF-8")
    val body = JSONObject()
    // Each option is only sent when set: the two flags when true, the model when non-blank.
    if (refresh) body.put("refresh", true)
    if (nextModel) body.put("next_model", true)
    if (!model.isNullOrBlank()) body.put("model", model)
    // A 60 000 ms timeout; postJson throws on any non-2xx status.
    val response = SharedHttp.postJson(config, "/v1/messages/$encodedMessageId/translate", body.toString(), 60_000)
    // A response without translated_text gives null rather than an error.
    val translatedText = response.optionalString("translated_text") ?: return null
    // Missing target language becomes "" and a missing status becomes "unknown".
    return MessageTranslation(
        translatedText,
        response.optString("target_language", ""),
        response.optString("status", "unknown"),
        response.optionalString("model"),
    )
}

/** Enqueues a media message; the caption is capped at 2000 characters. */
internal fun sendMedia(
    config: AuthConfig,
    chatId: String,
    messageType: String,
    mediaBase64: String,
    mimeType: String,
    fileName: String,
    caption: String?,
    idempotencyKey: String? = null,
): SendEnqueueResult? {
    // Fails before the request is built when not signed in.
    check(config.hasCredentials) { "Not signed in" }
    val encodedChatId = URLEncoder.encode(chatId, "UTF-8")
    // The payload is always an empty object; the media travels as base64 text inside the JSON
    // body.
    val body = JSONObject()
        .put("messageType", messageType)
        .put("payload", JSONObject())
        .put("mediaBase64", mediaBase64)
        .put("mediaMimeType", mimeType)
        .put("mediaFileName", fileName)
    // A blank caption is omitted; a longer one is cut to 2000 characters, the same cap as text
    // sends.
    if (!caption.isNullOrBlank()) body.put("caption", caption.take(2000))
    // The idempotency key is only sent when non-blank.
    if (!idempotencyKey.isNullOrBlank()) body.put("idempotencyKey", idempotencyKey)
    // Posts to the same send endpoint as text messages.
    val response = SharedHttp.postJson(config, "/v1/chats/$encodedChatId/send", body.toString())
    // The enqueue result carries the send ID for polling.
    return SendEnqueueResult.fromJson(response)
}

/** Send readiness of [sessionId] (or `default` when blank) from `GET /v1/health`. */
fun checkSessionReady(config: AuthConfig, sessionId: String): SessionSendReadiness? =
    SessionSendReadiness.fromHealthJson(
        SharedHttp.getJson(config, "/v1/health"),
        sessionId.ifBlank { "default" },
    )

/**
 * Polls GET /v1/chats/{id}/sends until the send leaves the pending band, then maps it
 * to Sent/Failed. Gives up after the active number of attempts.
 */
internal fun pollSendResult(config: AuthConfig, chatId: String, sendId: String): ComposerSendState {
    // The chat ID is form-encoded as given, without trimming.
    val encChat = java.net.URLEncoder.encode(chatId, "UTF-8")
    // Clamped so at least one poll happens even if the active count was set to zero or below.
    val maxAttempts = activeSendPollMaxAttempts.coerceAtLeast(1)
    // A negative interval is clamped to zero, meaning polls run back to back.
    val pollIntervalMs = activeSendPollIntervalMs.coerceAtLeast(0L)
    // Holds only the most recent attempt's error; a later successful poll clears it.
    var lastError: Exception? = null
    // repeat is inline, so each return inside it leaves pollSendResult itself, not just the
    // current attempt.
    repeat(maxAttempts) {
        try {
            // Only the five most recent sends are checked; a send that has dropped out of them
            // counts as still pending.
            val response = SharedHttp.getJson(config, "/v1/chats/$encChat/sends?limit=5")
            lastError = null
            val sends = response.optJSONArray("sends")
            if (sends != null) {
                // Find the specific send among the recent ones.
                for (i in 0 until sends.length()) {
                    val item = sends.optJSONObject(i) ?: continue
                    // Sends are matched by exact sendId; other recent sends are ignored.
                    if (item.optString("sendId") != sendId) continue
                    val parsed = SendQueueItem.fromJson(item)
                    if (parsed.isSent) return ComposerSendState.Sent(sendId)
                    if (parsed.isFailed) {
                        // The failure message falls back from the error message to the failure
                        // type to a fixed text.
                        return ComposerSendState.Failed(
                            parsed.errorMessage ?: parsed.failureType ?: "Send failed",
                            null,
                        )
                    }
                    break // found but still pending — keep polling
                }
            }
        } catch (e: AuthRevokedException) {
            // Rethrown so a revoked login stops polling at once instead of being retried as a
            // transient miss.
            throw e
        } catch (e: Exception) {
            // Transient poll miss — keep trying within the window.
            lastError = e
        }
        // Blocks the calling thread, and sleeps after the final attempt too, so the defaults wait
        // 30 × 2000 = 60 000 ms in total.
        Thread.sleep(pollIntervalMs)
    }
    // When the last attempt failed, its message is reported rather than the generic timeout text.
    lastError?.let { return ComposerSendState.Failed(it.message ?: "Send status check failed", null, true) }
    // Reached when the send was still pending, or absent from the recent list, on every attempt.
    return ComposerSendState.Failed("Send still pending after 60s timeout", null, true)
}

/**
 * Enqueues a send, waits for its outcome and then refreshes the messages.
 * Flore sends, and sends already reported as `sent`, are not polled. A failed
 * message refresh yields null messages.
 */
fun enqueueAndAwait(
    config: AuthConfig,
    chatId: String,
    isFlore: Boolean,
    poll: (AuthConfig, String, String) -> ComposerSendState = { c, cid, sid -> pollSendResult(c, cid, sid) },
    fetch: (AuthConfig, String) -> List<ChatMessage> = { c, cid -> fetchMessages(c, cid) },
    enqueue: () -> SendEnqueueResult?,
): Pair<ComposerSendState, List<ChatMessage>?> {
    // The enqueue runs first; an exception from it propagates and nothing is polled or fetched.
    val result = enqueue()
    // A null enqueue result and a result without a send ID both give a null send ID here.
    val sendId = result?.sendId

    // Example: a non-Flore send with status "queued" is polled; one with status "SENT" is reported
    // as sent without polling.
    val state = when {
        // A missing or blank send ID is reported as a failure without polling, but messages are
        // still fetched below.
        sendId.isNullOrBlank() ->
            ComposerSendState.Failed("Enqueue returned no sendId", null, true)
        // A null status also leads to polling, because only an explicit "sent" skips it.
        !isFlore && result?.status?.equals("sent", ignoreCase = true) != true -> poll(config, chatId, sendId)
        // Flore sends, and sends the server already reports as sent, need no polling.
        else -> ComposerSendState.Sent(sendId)
    }

    // Refresh the actual messages list; on any fetch error the send state is
    // already known, so the messages are left null.
    val messages = runCatching { fetch(config, chatId) }.getOrNull()

    // The first value is the send state and the second the refreshed messages, or null if the
    // refresh failed.
    return Pair(state, messages)
}

/**
 * The JSON transport every backend call goes through: `Authorization: Bearer <apiKey>`, JSON in
 * and out, the URL being [AuthConfig.baseUrl] (trailing slashes dropped) plus the path.
 *
 * A blank 2xx body reads as `{}`. The throwing calls turn a revoked session (401 with
 * `X-Auth-Revoked: 1` or reason `signed_in_elsewhere`) into [AuthRevokedException], a 402 into
 * [PaymentRequiredException], a 422 `ai_refused` into [AiRefusedException] and any other non-2xx
 * into an exception whose message is `HTTP <code>: <body>`. The `WithStatus` calls never throw on
 * a status.
 */
object SharedHttp {
    /**
     * Applies to every call except the post methods that take their own timeout.
     */
    private const val DEFAULT_TIMEOUT_MS = 30_000

    /**
     * A single client is shared by every request, with a 10 s connect limit; Redirect.NORMAL
     * follows redirects except from HTTPS to HTTP.
     */
    private val client: java.net.http.HttpClient = java.net.http.HttpClient.newBuilder()
        .connectTimeout(java.time.Duration.ofSeconds(10))
        .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
        .build()

    /**
     * The reading, outgoing and UI languages that fetchUserPreferences returns.
     */
    data class UserPreferences(
        val readingLanguage: String,
        val outgoingLanguage: String,
        val uiLanguage: String,
    )

    /**
     * The status, the body text (never null) and whether the response carried the revoked-auth
     * header.
     */
    private class RawResponse(val statusCode: Int, val text: String, val revokedHeader: Boolean)

    private fun send(
        config: AuthConfig,
        method: String,
        path: String,
        body: String?,
        timeoutMs: Int,
        headers: Map<String, String>,
    ): RawResponse {
        // Trailing slashes are dropped from the base URL before the path is joined, so a base
        // ending in "/api//" plus "/v1/chats" gives ".../api/v1/chats"; URI.create throws on a
        // malformed result.
        val builder = java.net.http.HttpRequest.newBuilder(
            java.net.URI.create(config.baseUrl.trimEnd('/') + path),
        )
            .timeout(java.time.Duration.ofMillis(timeoutMs.toLong()))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer ${config.apiKey}")
        // Content-Type is only set when there is a body, so GET and DELETE requests carry none.
        if (body != null) builder.header("Content-Type", "application/json")
        // Extra headers are added after the defaults; HttpRequest.Builder.header adds values, so
        // repeating a name gives it two values rather than replacing it.
        headers.forEach { (name, value) -> builder.header(name, value) }
        // A null body becomes an empty publisher, which the request needs for methods like DELETE.
        val publisher = if (body == null) {
            java.net.http.HttpRequest.BodyPublishers.noBody()
        } else {
            java.net.http.HttpRequest.BodyPublishers.ofString(body)
        }
        // Blocks until the response arrives or the timeout passes; I/O and interruption exceptions
        // propagate to the caller unchanged.
        val response = client.send(
            builder.method(method, publisher).build(),
            java.net.http.HttpResponse.BodyHandlers.ofString(),
        )
        // Only the exact value "1" marks a revoked session.
        val revoked = response.headers().firstValue("X-Auth-Revoked").orElse("") == "1"
        // A null body becomes "", which parseBody reads as an empty object.
        return RawResponse(response.statusCode(), response.body().orEmpty(), revoked)
    }

    /**
     * Never throws: blank text gives {}, and text that is not a JSON object is wrapped.
     */
    private fun parseBody(text: String): JSONObject = when {
        text.isBlank() -> JSONObject()
        else -> try {
            JSONObject(text)
        } catch (_: org.json.JSONException) {
            // Example: "Bad Gateway" becomes {"message": "Bad Gateway"}; a top-level JSON array is
            // wrapped the same way.
            JSONObject().put("message", text)
        }
    }

    /**
     * Returns the parsed body for 2xx responses, and for 404 when allowed; every other status ends
     * in an exception.
     */
    private fun checked(raw: RawResponse, allowNotFound: Boolean = false): JSONObject {
        if (raw.statusCode in 200..299 || (allowNotFound && raw.statusCode == 404)) {
            return parseBody(raw.text)
        }
        val body = parseBody(raw.text)
        // The cases fall through: a 401 without a revoke marker, or a 422 with a different code,
        // reaches the generic exception below.
        when (raw.statusCode) {
            // Either the header or a signed_in_elsewhere reason in the body marks the session as
            // revoked.
            401 -> if (raw.revokedHeader || body.optString("reason") == "signed_in_elsewhere") {
                throw AuthRevokedException("HTTP 401: ${raw.text}")
            }
            // The payment code is taken from code, then error, then "payment_required".
            402 -> throw PaymentRequiredException(
                body.optionalString("code") ?: body.optionalString("error") ?: "payment_required",
                "HTTP 402: ${raw.text}",
            )
            422 -> if (body.optString("code") == "ai_refused") {
                // Prefers display_text and otherwise uses message, which is "" when absent.
                throw AiRefusedException(body.optionalString("display_text") ?: body.optString("message"))
            }
        }
        // The message holds the status and the raw body text, not the parsed JSON.
        throw IllegalStateException("HTTP ${raw.statusCode}: ${raw.text}")
    }

    /**
     * GET with the default timeout; throws on any non-2xx status.
     */
    fun getJson(config: AuthConfig, path: String): JSONObject =
        checked(send(config, "GET", path, null, DEFAULT_TIMEOUT_MS, emptyMap()))

    /** Like [getJson], but a 404 body is returned instead of thrown. */
    fun getJsonAllowingNotFound(config: AuthConfig, path: String): JSONObject =
        checked(send(config, "GET", path, null, DEFAULT_TIMEOUT_MS, emptyMap()), allowNotFound = true)

    /**
     * Returns the status with the parsed body and never throws on a status; transport errors still
     * propagate.
     */
    fun getJsonWithStatus(config: AuthConfig, path: String): JsonHttpResponse =
        send(config, "GET", path, null, DEFAULT_TIMEOUT_MS, emptyMap())
            .let { JsonHttpResponse(it.statusCode, parseBody(it.text)) }

    /**
     * POST with an optional timeout and extra headers; throws on any non-2xx status.
     */
    fun postJson(
        config: AuthConfig,
        path: String,
        body: String,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject = checked(send(config, "POST", path, body, timeoutMs, headers))

    /**
     * Never throws on a status, so callers must check statusCode themselves, and 401, 402 and 422
     * get no special exceptions here.
     */
    fun postJsonWithStatus(
        config: AuthConfig,
        path: String,
        body: String,
        timeoutMillis: Int = DEFAULT_TIMEOUT_MS,
    ): JsonHttpResponse = send(config, "POST", path, body, timeoutMillis, emptyMap())
        .let { JsonHttpResponse(it.statusCode, parseBody(it.text)) }

    /**
     * PUT with the default timeout; throws on any non-2xx status.
     */
    fun putJson(config: AuthConfig, path: String, body: String): JSONObject =
        checked(send(config, "PUT", path, body, DEFAULT_TIMEOUT_MS, emptyMap()))

    /**
     * PATCH with the default timeout; throws on any non-2xx status.
     */
    fun patchJson(config: AuthConfig, path: String, body: String): JSONObject =
        checked(send(config, "PATCH", path, body, DEFAULT_TIMEOUT_MS, emptyMap()))

    /**
     * DELETE with no body and the default timeout; throws on any non-2xx status.
     */
    fun deleteJson(config: AuthConfig, path: String): JSONObject =
        checked(send(config, "DELETE", path, null, DEFAULT_TIMEOUT_MS, emptyMap()))
}
