/*
 * Wraps the migration HTTP endpoints: each function builds a JSON body or URL path, calls
 * SharedHttp.getJson or postJson, and maps the reply into a result type with fallback values for
 * optional fields. On the sending side, createConversationMigration returns the migration id,
 * which the dispatch, status, context and confirm calls then encode into their paths. On the
 * receiving side, a pasted invite is reduced to a bare token by parseMigrationInviteToken, and
 * that token is sent in the request body to the preview and claim calls. The private extensions at
 * the end share the parsing of lists and nullable strings.
 */
package com.belneto.whatsappcompanion

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Anchored on both ends, so the whole token must be 32 to 128 letters, digits, underscores or
 * hyphens.
 */
private val migrationInviteTokenPattern = Regex("^[A-Za-z0-9_-]{32,128}$")

internal fun parseMigrationInviteToken(raw: String): String? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null

    // With several '#' marks only the text after the last one is kept.
    val fragmentToken = if (trimmed.contains('#')) {
        trimmed.substringAfterLast('#')
    } else {
        trimmed
    }
    val tokenWithoutQuery = fragmentToken.substringBefore('?').trim()
    return tokenWithoutQuery.takeIf { it.matches(migrationInviteTokenPattern) }
}

internal fun createConversationMigration(
    config: AuthConfig,
    sourceChatId: String,
    contextScope: String,
    inviteMessage: String,
    firstFloreMessage: String,
    clientRequestId: String,
): ConversationMigrationCreateResult {
    // kind and source_channel are fixed values, so this builds only one kind of migration.
    val body = JSONObject()
        .put("kind", "dm")
        .put("source_channel", "whatsapp")
        .put("source_chat_id", sourceChatId)
        .put("context_scope", contextScope)
        .put("invite_message", inviteMessage)
        .put("first_flore_message", firstFloreMessage)
        .put("client_request_id", clientRequestId)
        .toString()
    val response = SharedHttp.postJson(config, "/v1/migrations", body)
    // getJSONObject and getString throw JSONException if "migration" or its "id" is missing. The
    // other fields fall back to "draft" and "pending".
    val migration = response.getJSONObject("migration")
    return ConversationMigrationCreateResult(
        migrationId = migration.getString("id"),
        status = migration.optString("status", "draft"),
        contextStatus = migration.optString("context_status", "pending"),
    )
}

internal fun dispatchConversationMigration(
    config: AuthConfig,
    migrationId: String,
): ConversationMigrationDispatchResult {
    val response = SharedHttp.postJson(
        config,
        "/v1/migrations/${migrationId.pathSegment()}/dispatch",
        "{}",
    )
    // sendStatus becomes an empty string when the reply has no "dispatch" object, while a missing
    // invite leaves expiresAt null.
    return ConversationMigrationDispatchResult(
        status = response.optString("status", "invite_queued"),
        sendStatus = response.optJSONObject("dispatch")?.optString("status").orEmpty(),
        expiresAt = response.optJSONObject("invite")?.nullableString("expires_at"),
    )
}

internal fun fetchConversationMigrationStatus(
    config: AuthConfig,
    migrationId: String,
): ConversationMigrationStatusResult {
    val response = SharedHttp.getJson(config, "/v1/migrations/${migrationId.pathSegment()}")
    val migration = response.getJSONObject("migration")
    return ConversationMigrationStatusResult(
        status = migration.optString("status", "draft"),
        contextStatus = migration.optString("context_status", "pending"),
        sendStatus = response.optJSONObject("dispatch")?.nullableString("status"),
        inviteStatus = response.optJSONObject("invite")?.nullableString("status"),
        expiresAt = migration.nullableString("expires_at"),
        targetFloreChatId = migration.nullableString("target_flore_chat_id"),
    )
}

internal fun fetchMigrationContext(
    config: AuthConfig,
    migrationId: String,
): MigrationContextResult {
    val response = SharedHttp.getJson(config, "/v1/migrations/${migrationId.pathSegment()}/context")
    return response.toMigrationContextResult()
}

internal fun confirmMigrationContext(
    config: AuthConfig,
    migrationId: String,
): MigrationContextResult {
    val response = SharedHttp.postJson(
        config,
        "/v1/migrations/${migrationId.pathSegment()}/context/confirm",
        "{}",
    )
    return response.toMigrationContextResult()
}

internal fun previewMigrationInvite(
    config: AuthConfig,
    token: String,
): MigrationInvitePreview {
    val response = SharedHttp.postJson(
        config,
        "/public/migration-invites/preview",
        JSONObject()
            .put("token", token)
            .toString(),
    )
    // A missing inviter object or a blank display_name both fall back to the generic label.
    val inviterName = response.optJSONObject("inviter")
        ?.optString("display_name")
        ?.takeIf { it.isNotBlank() }
        ?: "Flore Chat user"
    return MigrationInvitePreview(
        inviterDisplayName = inviterName,
        expiresAt = response.nullableString("expires_at"),
        status = response.optString("status", "active"),
    )
}

internal fun claimMigrationInvite(
    config: AuthConfig,
    token: String,
    clientRequestId: String,
): MigrationClaimResult {
    val response = SharedHttp.postJson(
        config,
        "/v1/migration-invites/claim",
        JSONObject()
            .put("token", token)
            .put("client_request_id", clientRequestId)
            .toString(),
    )
    val peer = response.optJSONObject("peer")
    return MigrationClaimResult(
        floreChatId = response.getString("flore_chat_id"),
        peerDisplayName = peer?.optString("display_name")?.takeIf { it.isNotBlank() } ?: "Flore Chat user",
    )
}

private fun JSONObject.toMigrationContextResult(): MigrationContextResult {
    val capsuleJson = optJSONObject("capsule")
    // capsule stays null when the reply has no "capsule" object; the list fields default to empty
    // lists.
    val capsule = capsuleJson?.let {
        MigrationContextCapsule(
            relationship = it.optString("relationship"),
            sharedHistory = it.stringList("shared_history"),
            communicationPreferences = it.stringList("communication_preferences"),
            openLoops = it.stringList("open_loops"),
            sensitiveBoundaries = it.stringList("sensitive_boundaries"),
            confidence = it.opt("confidence").takeIf { value -> value != null && value != JSONObject.NULL }
                ?.let { value -> (value as? Number)?.toDouble() },
            lastObservedAt = it.nullableString("last_observed_at"),
        )
    }

    return MigrationContextResult(
        status = optString("status", "pending"),
        capsule = capsule,
        sourceMessageCount = optInt("source_message_count", 0),
        generatedAt = nullableString("generated_at"),
        confirmedAt = nullableString("confirmed_at"),
    )
}

/**
 * A missing key gives an empty list, and blank entries are skipped, so ["a", "", " "] yields
 * ["a"].
 */
private fun JSONObject.stringList(key: String): List<String> {
    val array = optJSONArray(key) ?: JSONArray()
    return buildList {
        for (index in 0 until array.length()) {
            val value = array.optString(index)
            if (value.isNotBlank()) add(value)
        }
    }
}

private fun JSONObject.nullableString(key: String): String? {
    // optString gives "" for a missing key. The literal text "null" is also treated as absent, so
    // either case returns null.
    val value = optString(key)
    return value.takeIf { it.isNotBlank() && it != "null" }
}

/**
 * URLEncoder produces form encoding, which turns spaces into '+', so "a b/c" becomes "a+b%2Fc" and
 * then "a%20b%2Fc". A literal '+' in the input is already encoded as %2B, so the replace does not
 * touch it.
 */
private fun String.pathSegment(): String =
    URLEncoder.encode(this, StandardCharsets.UTF_8)
        .replace("+", "%20")
