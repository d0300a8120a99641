package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatPage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.FcaAuthor
import com.belneto.whatsappcompanion.FcaChatInput
import com.belneto.whatsappcompanion.FcaIncompleteChat
import com.belneto.whatsappcompanion.FcaMessage
import com.belneto.whatsappcompanion.FcaMessageKind
import com.belneto.whatsappcompanion.FcaSource
import com.belneto.whatsappcompanion.narrowedToAccount
import com.belneto.whatsappcompanion.parseFcaTimestamp
import com.belneto.whatsappcompanion.saysWholeScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cap on the pages fetched for one chat, so a server whose cursor never empties cannot turn an
 * import into an infinite loop. A chat that hits it is reported as truncated.
 */
internal const val IMPORT_MAX_PAGES_PER_CHAT = 2_000

/**
 * Walk one account's chat list, then every page of each chat, and hand back the whole set.
 *
 * @param progress called after each chat finishes, with the chat's id, how many chats of this
 *   account are done, and how many there are. It runs on whatever thread calls
 *   [collectAccountHistory], and a caller that touches UI state from it owns the hop to the
 *   main thread.
 */
internal fun collectAccountHistory(
    accountId: String,
    displayLabel: String,
    source: ImportSource,
    fetchChatsFor: () -> ChatPage,
    fetchMessagesFor: (chatId: String, beforeTimestamp: String?) -> List<ChatMessage>,
    progress: CollectProgressReporter? = null,
): CollectedAccount {
    // Listing failure throws from here, so no partial result for the account is ever returned.
    val page = try {
        fetchChatsFor()
    } catch (e: Exception) {
        // Failing to list the chats loses the whole account, so that is thrown. A single chat
        // failing below is not — it is reported inside the result instead.
        throw ImportCollectException("could not list chats for $displayLabel", e)
    }
    // Only the narrowed list is walked, and its completeness alone sets attemptedAllInScope in the result.
    val narrowed = page.narrowedToAccount(accountId)

    val chats = mutableListOf<FcaChatInput>()
    val failed = mutableListOf<FcaIncompleteChat>()
    val truncated = mutableListOf<FcaIncompleteChat>()
    for ((index, summary) in narrowed.items.withIndex()) {
        try {
            val collected = collectOneChat(summary, source, accountId, fetchMessagesFor)
            // A truncated chat is still added to chats with the pages gathered so far.
            if (collected.truncated) truncated.add(summary.toIncompleteChat())
            chats.add(collected.chat)
        } catch (e: Exception) {
            // Any exception ends up here, including fcaSourceOf rejecting WECHAT, which happens
            // only after all pages were fetched.
            failed.add(summary.toIncompleteChat())
        }
        // Runs for failed chats too, so the last call reports size of size.
        progress?.onChatCollected(summary.chatId, index + 1, narrowed.items.size)
    }

    return CollectedAccount(
        history = ImportAccountHistory(
            accountId = accountId,
            displayLabel = displayLabel,
            source = source,
            chats = chats,
        ),
        failedChats = failed,
        truncatedChats = truncated,
        attemptedAllInScope = narrowed.completeness.saysWholeScope,
    )
}

// Names the chat by its display name, then its title, then its id.
private fun ChatSummary.toIncompleteChat() = FcaIncompleteChat(
    chatId = chatId,
    label = displayName?.takeIf { it.isNotBlank() }
        ?: title?.takeIf { it.isNotBlank() }
        ?: chatId,
)

/**
 * Append every page of one chat, walking back by timestamp, stopping at a short page.
 * Duplicates are dropped by message id.
 *
 * A chat counts as truncated only when the page cap is hit. An empty page is the server
 * saying it has nothing older and is the normal way a chat completes.
 */
private fun collectOneChat(
    summary: ChatSummary,
    source: ImportSource,
    accountId: String,
    fetchMessagesFor: (chatId: String, beforeTimestamp: String?) -> List<ChatMessage>,
): CollectedChat {
    val collected = mutableListOf<ChatMessage>()
    var cursor: String? = null
    var pages = 0
    val seen = HashSet<String>()
    var truncated = false

    while (true) {
        // Checked before each fetch, so at most 2,000 requests; a full 2,000th page marks the chat
        // truncated without asking for more.
        if (pages >= IMPORT_MAX_PAGES_PER_CHAT) {
            truncated = true
            break
        }
        val page = fetchMessagesFor(summary.chatId, cursor)
        // Empty pages count toward the cap as well.
        pages++
        if (page.isEmpty()) break // a chat that ran out — not a server that gave up

        // seen.add is false for a repeat, so only the first copy of an id is kept, within a page
        // and across pages.
        val fresh = page.filter { seen.add(it.messageId) }
        if (fresh.isEmpty()) break // a cursor that stopped moving would spin here forever

        collected.addAll(fresh)
        // Taken from the raw page, so a duplicate last entry still moves the cursor.
        cursor = page.last().messageTimestamp
        // A 100-message page asks again; a 99-message page stops without another request.
        if (page.size < 100) break // server signalling end-of-chat
    }

    return CollectedChat(
        chat = FcaChatInput(
            summary.chatId,
            // The provider's chat id, which a reader matches against its own chats to merge.
            summary.externalChatId ?: summary.chatId,
            fcaSourceOf(source),
            summary.displayName?.takeIf { it.isNotBlank() },
            collected.map { toFcaMessage(it, accountId) }.sortedBy { it.timestampMillis },
        ),
        truncated = truncated,
    )
}

internal fun fcaSourceOf(source: ImportSource): FcaSource = when (source) {
    ImportSource.WHATSAPP -> FcaSource.WHATSAPP
    ImportSource.TELEGRAM -> FcaSource.TELEGRAM
    ImportSource.FLORE -> FcaSource.FLORE
    // WeChat history is never collected from a server; asking for it is reported as an error
    // rather than inventing a source value the schema does not contain.
    ImportSource.WECHAT -> throw ImportCollectException(
        "WeChat history is never collected from a server",
    )
}

internal fun toFcaMessage(message: ChatMessage, accountId: String) = FcaMessage(
    id = message.messageId,
    externalId = "${message.chatId}:${message.messageId}",
    timestampMillis = parseFcaTimestamp(message.messageTimestamp),
    from = FcaAuthor(
        // The reader refuses a blank author id: without a sender id, the user's own messages are
        // authored by the account and the others by the chat.
        id = message.senderWaId?.takeIf { it.isNotBlank() } ?: if (message.isOutbound) accountId else message.chatId,
        name = message.senderName?.takeIf { it.isNotBlank() },
        isSelf = message.isOutbound,
    ),
    kind = fcaKindOf(message.messageType),
    // UNKNOWN has no wire name of its own; the provider's type is written in its place.
    rawKind = fcaKindOf(message.messageType).wireName.ifEmpty { message.messageType },
    text = message.originalText,
    replyToExternalId = null,
    source = fcaSourceOfMessage(message),
    sourceRaw = escapeHatchFor(message),
)

private fun fcaSourceOfMessage(message: ChatMessage): FcaSource = when {
    // Decided by chat id prefix, not by the import source; no known prefix means WHATSAPP.
    message.chatId.startsWith("telegram:") -> FcaSource.TELEGRAM
    message.chatId.startsWith("flore:") -> FcaSource.FLORE
    else -> FcaSource.WHATSAPP
}

// Maps a provider message type, ignoring case, to an FCA kind. A missing or empty type is
// text; a type the schema does not name is UNKNOWN rather than an invented mapping.
internal fun fcaKindOf(messageType: String?): FcaMessageKind = when (messageType?.lowercase()) {
    // Lowercased first, so "Image" and "IMAGE" both map to IMAGE.
    null, "", "chat", "text" -> FcaMessageKind.TEXT
    "image" -> FcaMessageKind.IMAGE
    "video" -> FcaMessageKind.VIDEO
    "ptt", "audio", "voice" -> FcaMessageKind.VOICE
    "sticker" -> FcaMessageKind.STICKER
    "file", "document" -> FcaMessageKind.DOCUMENT
    else -> FcaMessageKind.UNKNOWN
}

// Everything the transport carries that FCA has no home for in its closed message model
// lands here; null when there is nothing to keep.
internal fun escapeHatchFor(message: ChatMessage): JSONObject? {
    val extras = JSONObject()
    // Only a provider type that FCA cannot name is kept here.
    val unknown = message.messageType?.takeIf { fcaKindOf(it) == FcaMessageKind.UNKNOWN }
    // A null or recognised type adds nothing.
    unknown?.let { extras.put("message_type", it) }
    message.media?.let {
        // org.json drops a key whose value is null, so absent media fields are left out.
        extras.put(
            "media",
            JSONObject()
                .put("type", it.type)
                .put("mime_type", it.mimeType)
                .put("available_on_server", it.availableOnServer)
                .put("file_size", it.fileSize)
                .put("caption", it.caption),
        )
    }
    if (message.reactions.isNotEmpty()) {
        val tally = JSONArray()
        // One entry per reaction, in list order.
        message.reactions.forEach { tally.put(JSONObject().put("emoji", it.emoji).put("count", it.count)) }
        extras.put("reaction_tally", tally)
    }
    message.translation?.let {
        extras.put(
            "translation",
            JSONObject()
                .put("text", it.translatedText)
                .put("language", it.targetLanguage),
        )
    }
    message.sourceLanguage?.takeIf { it.isNotBlank() }?.let { extras.put("source_language", it) }
    if (message.isViewOnce) extras.put("view_once", true)
    if (message.isPinned) extras.put("pinned", true)
    message.sendStatus?.takeIf { it.isNotBlank() }?.let { extras.put("send_status", it) }
    message.ephemeralExpiresAt?.takeIf { it.isNotBlank() }?.let { extras.put("ephemeral_expires_at", it) }
    // An object with no keys becomes null rather than {}.
    return if (extras.length() == 0) null else extras
}
