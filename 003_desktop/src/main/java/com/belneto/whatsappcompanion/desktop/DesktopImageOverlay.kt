/*
 * Decides which image and video tools a viewer message offers, fetches translated text blocks for
 * an image from the server, and places those blocks on the zoomed and rotated canvas. The overlay
 * flow runs through requestImageOverlay, which posts through an injectable postJson that defaults
 * to defaultPostJson. A 2xx reply is parsed by parseOverlayBlocks, and any other status goes to
 * overlayErrorFor. Callers can then order blocks with readingOrder and position each one with
 * blockRectOnCanvas. The remaining functions build forward request bodies, map forward replies to
 * outcomes, and manage target selection and search, keeping no shared state.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.ForwardHttpOutcome
import com.belneto.whatsappcompanion.ForwardPostBody
import com.belneto.whatsappcompanion.ForwardTargetResultDto
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maximum gap in box units (0–1000) between a block's ymin and the first ymin of the current row
 * for the block to join that row.
 */
internal const val READING_ROW_TOLERANCE = 15
internal const val IMAGE_OVERLAY_TIMEOUT_MS = 120_000

/**
 * Returns an empty set for view-once messages, missing or read-only chats, read-only messages,
 * messages without media, and media not available on the server. Images get all three tools,
 * videos get Forward only, and other media gets nothing.
 */
internal fun imageToolActionsFor(message: ChatMessage, chat: ChatSummary?): Set<ImageToolAction> {
    if (message.isViewOnce) return emptySet()
    if (chat == null || chat.readOnly || message.readOnly) return emptySet()
    val media = message.media ?: return emptySet()
    if (!media.availableOnServer) return emptySet()
    // A document counts as video by MIME prefix after lowercasing, so "Video/MP4" qualifies.
    val isVideo = media.type == "video" ||
        (media.type == "document" && media.mimeType?.lowercase()?.startsWith("video/") == true)
    val actions = when {
        media.type == "image" -> setOf(ImageToolAction.ExtractText, ImageToolAction.Translate, ImageToolAction.Forward)
        isVideo -> setOf(ImageToolAction.Forward)
        else -> emptySet()
    }
    // Forward is removed afterwards when viewerForwardOffered refuses it, leaving an image with
    // only ExtractText and Translate.
    return if (actions.contains(ImageToolAction.Forward) && !viewerForwardOffered(message)) {
        actions - ImageToolAction.Forward
    } else {
        actions
    }
}

internal fun viewerForwardOffered(message: ChatMessage?): Boolean {
    if (message == null) return false
    return shouldShowDesktopForwardAction(message)
}

/**
 * Returns an empty list when the body isn't JSON or has no "blocks" array. Within the array, a bad
 * entry is skipped on its own and does not discard the others.
 */
internal fun parseOverlayBlocks(body: String): List<OverlayBlock> {
    val root = runCatching { JSONObject(body) }.getOrNull() ?: return emptyList()
    val array = root.optJSONArray("blocks") ?: return emptyList()
    val blocks = ArrayList<OverlayBlock>(array.length())
    for (index in 0 until array.length()) {
        val item = array.opt(index) as? JSONObject ?: continue
        val box = item.opt("box_2d") as? JSONArray ?: continue
        if (box.length() != 4) continue
        val coordinates = IntArray(4)
        var malformed = false
        for (coordinateIndex in 0 until 4) {
            // Long values in range are narrowed to Int. Any other type, or a Long out of range,
            // becomes -1, which the range check below rejects.
            val coordinate = when (val provided = box.opt(coordinateIndex)) {
                is Int -> provided
                is Long -> provided.takeIf { it in 0L..1000L }?.toInt() ?: -1
                else -> -1
            }
            if (coordinate !in 0..1000) {
                malformed = true
                break
            }
            coordinates[coordinateIndex] = coordinate
        }
        if (malformed) continue
        val (ymin, xmin, ymax, xmax) = coordinates.toList()
        // Boxes are ordered ymin, xmin, ymax, xmax, and empty or inverted extents are dropped, so
        // ymin 200 with ymax 200 is skipped.
        if (ymin >= ymax || xmin >= xmax) continue
        val original = item.opt("original") as? String ?: continue
        val translated = item.opt("translated") as? String ?: continue
        blocks.add(OverlayBlock(ymin, xmin, ymax, xmax, original, translated))
    }
    return blocks
}

/**
 * Sorts by ymin, then groups blocks into rows anchored on each row's first ymin, so rows cannot
 * chain. With ymins 100, 110 and 120, the 110 block joins the 100 row (gap 10), while 120 starts a
 * new row (gap 20 > 15). Each row is then read left to right by xmin.
 */
internal fun readingOrder(blocks: List<OverlayBlock>): List<OverlayBlock> {
    if (blocks.size < 2) return blocks
    val sorted = blocks.sortedWith(compareBy<OverlayBlock> { it.ymin }.thenBy { it.xmin })
    val rows = ArrayList<MutableList<OverlayBlock>>()
    var rowAnchor = Int.MIN_VALUE
    for (block in sorted) {
        // The emptiness check short-circuits before the subtraction, so the Int.MIN_VALUE anchor
        // is never subtracted and cannot overflow.
        if (rows.isNotEmpty() && block.ymin - rowAnchor <= READING_ROW_TOLERANCE) {
            rows.last().add(block)
        } else {
            rows.add(mutableListOf(block))
            rowAnchor = block.ymin
        }
    }
    return rows.flatMap { row -> row.sortedBy { it.xmin } }
}

/**
 * Unpacks zoom, pan, rotation and the fit flag from the viewer state into the general transform.
 */
internal fun mediaDisplayTransform(
    ui: MediaViewerUi,
    imageW: Int,
    imageH: Int,
    canvasW: Float,
    canvasH: Float,
    density: Float,
): MediaDisplayTransform = mediaDisplayTransform(
    imageW = imageW,
    imageH = imageH,
    canvasW = canvasW,
    canvasH = canvasH,
    zoom = ui.zoom,
    panX = ui.panX,
    panY = ui.panY,
    rotation = ui.rotation,
    density = density,
    zoomIsFit = ui.zoomIsFit,
)

/**
 * Converts box thousandths to image pixels, so xmin 250 on an 800-pixel-wide image gives 200. All
 * four corners are mapped, and their bounding box is returned, so the rect stays axis-aligned
 * under rotation.
 */
internal fun blockRectOnCanvas(
    box: OverlayBox,
    imageW: Int,
    imageH: Int,
    transform: MediaDisplayTransform,
): OverlayRect {
    val left = box.xmin / 1000f * imageW
    val right = box.xmax / 1000f * imageW
    val top = box.ymin / 1000f * imageH
    val bottom = box.ymax / 1000f * imageH
    val corners = listOf(
        transform.mapImageToCanvas(left, top),
        transform.mapImageToCanvas(right, top),
        transform.mapImageToCanvas(right, bottom),
        transform.mapImageToCanvas(left, bottom),
    )
    return OverlayRect(
        left = corners.minOf { it.first },
        top = corners.minOf { it.second },
        right = corners.maxOf { it.first },
        bottom = corners.maxOf { it.second },
    )
}

internal fun defaultPostJson(config: AuthConfig, path: String, body: String, timeoutMs: Int): HttpJsonReply {
    // Trimming trailing slashes prevents a doubled slash when path starts with "/".
    val baseUrl = config.baseUrl.trimEnd('/')
    val connection = java.net.URL("$baseUrl$path").openConnection() as java.net.HttpURLConnection
    connection.requestMethod = "POST"
    // The connect timeout is capped at 10,000 ms, while the read timeout uses the full value to
    // allow slow server processing.
    connection.connectTimeout = minOf(timeoutMs, 10_000)
    connection.readTimeout = timeoutMs
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("Content-Type", "application/json")
    connection.setRequestProperty("Authorization", "Bearer ${config.apiKey}")
    connection.doOutput = true
    return try {
        connection.outputStream.use { output -> output.write(body.toByteArray(Charsets.UTF_8)) }
        val status = connection.responseCode
        // Non-2xx bodies come from errorStream, which may be null, giving an empty body.
        // Connection and write exceptions propagate to the caller, but disconnect still runs.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        HttpJsonReply(status, stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty())
    } finally {
        connection.disconnect()
    }
}

/**
 * URLEncoder uses form encoding, which turns a space into "+", so "a b" becomes "a%20b". A literal
 * "+" is already escaped as %2B before the replace, so it is unaffected.
 */
internal fun encodePathSegment(value: String): String =
    java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20")

internal fun requestImageOverlay(
    config: AuthConfig,
    chatId: String,
    messageId: String,
    postJson: (AuthConfig, String, String, Int) -> HttpJsonReply = ::defaultPostJson,
    timeoutMs: Int = IMAGE_OVERLAY_TIMEOUT_MS,
): ImageOverlayResult {
    val path = "/v1/assistant/${encodePathSegment(chatId)}/image-overlay"
    val body = JSONObject().put("message_id", messageId).toString()
    // Any exception from postJson, including a timeout, becomes Failed instead of propagating.
    val reply = try {
        postJson(config, path, body, timeoutMs)
    } catch (_: Exception) {
        return ImageOverlayResult.Failure(OverlayError.Failed)
    }
    return if (reply.status in 200..299) {
        ImageOverlayResult.Success(parseOverlayBlocks(reply.body))
    } else {
        ImageOverlayResult.Failure(overlayErrorFor(reply.status, reply.body))
    }
}

/**
 * The body's "code" is used, with "error" as fallback when "code" is blank. It matters only for
 * 402, so a 402 with {"error":"pro_required"} gives ProRequired. An unparsable body leaves code
 * null, which maps to Failed.
 */
internal fun overlayErrorFor(status: Int, body: String): OverlayError {
    val root = runCatching { JSONObject(body) }.getOrNull()
    val code = root?.optString("code")?.takeIf { it.isNotBlank() }
        ?: root?.optString("error")?.takeIf { it.isNotBlank() }
    return when (status) {
        401 -> OverlayError.Unauthorized
        402 -> when (code) {
            "pro_required" -> OverlayError.ProRequired
            "ocr_quota_exceeded" -> OverlayError.OcrQuotaExceeded
            "assistant_quota_exceeded" -> OverlayError.AiPointsExhausted
            else -> OverlayError.Failed
        }
        404 -> OverlayError.NotFound
        413 -> OverlayError.TooLarge
        415 -> OverlayError.Unsupported
        else -> OverlayError.Failed
    }
}

internal fun viewerForwardPostBody(
    message: ChatMessage,
    historyContextChatId: String?,
    targetChatIds: List<String>,
    clientRequestId: String,
): ForwardPostBody {
    val messageId = message.messageId
    // A null or blank sourceKind is sent as "message".
    val kind = message.sourceKind?.takeIf { it.isNotBlank() } ?: "message"
    return ForwardPostBody(
        sourceMessageId = messageId,
        sourceKind = kind,
        historyContextChatId = historyContextChatId,
        targetChatIds = targetChatIds,
        clientRequestId = clientRequestId,
    )
}

internal fun viewerForwardOutcome(outcome: ForwardHttpOutcome): ForwardOutcome {
    // Results with a blank chatId are discarded. If none remain, the whole request is treated as
    // rejected, and the trimmed requestError picks the reason.
    val results = outcome.results.filter { it.chatId.isNotBlank() }
    if (results.isEmpty()) {
        return ForwardOutcome.Rejected(
            when (outcome.requestError?.trim().orEmpty()) {
                "view_once_not_forwardable" -> ForwardRejectReason.ViewOnce
                "too_many_targets" -> ForwardRejectReason.TooManyTargets
                else -> ForwardRejectReason.Failed
            },
        )
    }
    return ForwardOutcome.PerTarget(results.map(::viewerForwardTarget))
}

private fun viewerForwardTarget(item: ForwardTargetResultDto): ForwardTargetResult =
    ForwardTargetResult(
        chatId = item.chatId,
        outcome = when {
            // ok takes precedence, so a target marked ok that also carries an error string still
            // counts as Sent.
            item.ok -> ForwardTargetOutcome.Sent
            item.error == "target_chat_not_found" -> ForwardTargetOutcome.ChatNotFound
            item.error == "source_media_missing" -> ForwardTargetOutcome.SourceMissing
            else -> ForwardTargetOutcome.Failed
        },
        sendId = item.sendId,
    )

/**
 * Retry is offered after any rejection, or when at least one target did not end as Sent.
 */
internal fun forwardOutcomeCanRetry(outcome: ForwardOutcome): Boolean = when (outcome) {
    is ForwardOutcome.Rejected -> true
    is ForwardOutcome.PerTarget -> outcome.results.any { it.outcome != ForwardTargetOutcome.Sent }
}

// Every chat that isn't read-only is a candidate; sourceChatId is not used for filtering.
internal fun forwardTargetCandidates(chats: List<ChatSummary>, sourceChatId: String?): List<ChatSummary> =
    chats.filter { !it.readOnly }

// Toggles the chat in the selection; once 9 chats are selected a new one is refused (limitHit = true).
internal fun toggleForwardSelection(selected: List<String>, chatId: String): ForwardSelection {
    // Deselection is checked before the limit, so a selected chat can always be removed even when
    // the selection is full.
    if (chatId in selected) return ForwardSelection(selected - chatId, limitHit = false)
    if (selected.size >= FORWARD_MAX_TARGETS) return ForwardSelection(selected, limitHit = true)
    return ForwardSelection(selected + chatId, limitHit = false)
}

/**
 * Matching is a trimmed, case-insensitive substring test on displayTitle. A blank query returns
 * the candidates unchanged.
 */
internal fun filterForwardCandidates(candidates: List<ChatSummary>, query: String): List<ChatSummary> {
    val needle = query.trim()
    if (needle.isEmpty()) return candidates
    return candidates.filter { it.displayTitle().contains(needle, ignoreCase = true) }
}
