/*
 * Pure functions and localized text behind the desktop media viewer, kept free of UI state so the
 * viewer can call them directly. Chat messages are filtered into the image and video list, merged
 * into a `MediaViewerStore` keyed by message id, and pruned through a rejected-id set that later
 * ingestion honours. The geometry helpers pass a `MediaDisplayTransform` from fit scale through
 * zoom, rotation and pan clamping, and a separate helper places the image for printing. Keyboard
 * mapping, a JPEG EXIF orientation reader and notice-to-text lookup finish the path from raw input
 * to what the viewer shows.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.sortKeyMillis

internal const val MEDIA_VIEWER_OLDER_PAGE_LIMIT = 5
internal const val MEDIA_VIEWER_TOTAL_PAGE_LIMIT = 50
/**
 * Each zoom step multiplies or divides by 1.25, so from 1 two zoom-ins give 1.25 and then 1.5625,
 * and every result is held between 0.1 and 8.
 */
internal const val MEDIA_VIEWER_ZOOM_MIN = 0.1f
internal const val MEDIA_VIEWER_ZOOM_MAX = 8f
internal const val MEDIA_VIEWER_ZOOM_STEP = 1.25f

private val desktopMediaViewerEnglish = DesktopMediaViewerStrings(
    "image",
    "video",
    { i, n -> "$i / $n" },
    "Always on top",
    "Previous",
    "Next",
    "All media in this chat",
    "Zoom out",
    "Zoom in",
    "Actual size",
    "Rotate 90",
    "Save as",
    "More",
    "Copy",
    "Print",
    "Open with system default",
    "Locate in chat",
    "Already at the oldest",
    "Already at the newest",
    "Failed to load \u00b7 Retry",
    "Could not load older messages",
    "No image or video in the older 500 messages",
    "Loaded many older messages. Locate in the chat to see earlier ones.",
    "Keep looking",
    "This image is no longer on the server (it may have been revoked or deleted)",
    "Could not confirm this image's status on the server, please retry later",
    "Unable to play",
    "cannot display",
    "Download failed",
    "Could not write the file",
    "Print failed",
    "Print cancelled",
    "Could not decode this image",
    "Saving...",
    "Save failed",
    "This video is no longer on the server (it may have been revoked or deleted)",
    "Could not confirm this video's status on the server, please retry later",
)

/**
 * Chosen only for the language code "zh". The entries follow the same constructor order as the
 * English set.
 */
private val desktopMediaViewerChinese = DesktopMediaViewerStrings(
    "\u56fe\u7247",
    "\u89c6\u9891",
    { i, n -> "\u7b2c $i / \u5171 $n" },
    "\u7a97\u53e3\u7f6e\u9876",
    "\u4e0a\u4e00\u4e2a",
    "\u4e0b\u4e00\u4e2a",
    "\u672c\u4f1a\u8bdd\u5168\u90e8\u5a92\u4f53",
    "\u7f29\u5c0f",
    "\u653e\u5927",
    "1:1",
    "\u65cb\u8f6c 90\u00b0",
    "\u53e6\u5b58\u4e3a",
    "\u66f4\u591a",
    "\u590d\u5236",
    "\u6253\u5370",
    "\u7528\u7cfb\u7edf\u9ed8\u8ba4\u65b9\u5f0f\u6253\u5f00",
    "\u5b9a\u4f4d\u5230\u804a\u5929\u4f4d\u7f6e",
    "\u5df2\u662f\u6700\u65e9",
    "\u5df2\u662f\u6700\u65b0",
    "\u52a0\u8f7d\u5931\u8d25 \u00b7 \u91cd\u8bd5",
    "\u52a0\u8f7d\u66f4\u65e9\u7684\u6d88\u606f\u51fa\u9519",
    "\u66f4\u65e9\u7684 500 \u6761\u6d88\u606f\u91cc\u6ca1\u6709\u56fe\u7247\u6216\u89c6\u9891",
    "\u5df2\u52a0\u8f7d\u5f88\u591a\u66f4\u65e9\u7684\u6d88\u606f,\u8bf7\u5728\u804a\u5929\u91cc\u5b9a\u4f4d\u540e\u518d\u770b\u66f4\u65e9\u7684",
    "\u7ee7\u7eed\u67e5\u627e",
    "\u670d\u52a1\u5668\u4e0a\u5df2\u6ca1\u6709\u8fd9\u5f20\u56fe\u7247(\u53ef\u80fd\u5df2\u88ab\u64a4\u56de\u6216\u5220\u9664)",
    "\u65e0\u6cd5\u786e\u8ba4\u8fd9\u5f20\u56fe\u7247\u5728\u670d\u52a1\u5668\u4e0a\u7684\u72b6\u6001,\u8bf7\u7a0d\u540e\u91cd\u8bd5",
    "\u65e0\u6cd5\u64ad\u653e",
    "\u65e0\u6cd5\u663e\u793a",
    "\u4e0b\u8f7d\u5931\u8d25",
    "\u65e0\u6cd5\u5199\u5165\u6587\u4ef6",
    "\u6253\u5370\u5931\u8d25",
    "\u5df2\u53d6\u6d88\u6253\u5370",
    "\u65e0\u6cd5\u89e3\u7801\u8fd9\u5f20\u56fe\u7247",
    "\u4fdd\u5b58\u4e2d\u2026",
    "\u4fdd\u5b58\u5931\u8d25",
    "\u8fd9\u4e2a\u89c6\u9891\u5df2\u4e0d\u5728\u670d\u52a1\u5668\u4e0a\uff08\u53ef\u80fd\u5df2\u88ab\u64a4\u56de\u6216\u5220\u9664\uff09",
    "\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u8fd9\u4e2a\u89c6\u9891\u5728\u670d\u52a1\u5668\u4e0a\u7684\u72b6\u6001\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5",
)

private val desktopMediaViewerMalay = DesktopMediaViewerStrings(
    "imej",
    "video",
    { i, n -> "$i / $n" },
    "Sentiasa di atas",
    "Sebelumnya",
    "Seterusnya",
    "Semua media dalam perbualan ini",
    "Zum keluar",
    "Zum masuk",
    "Saiz sebenar",
    "Putar 90",
    "Simpan sebagai",
    "Lagi",
    "Salin",
    "Cetak",
    "Buka dengan lalai sistem",
    "Cari dalam perbualan",
    "Sudah yang paling awal",
    "Sudah yang terbaru",
    "Gagal dimuatkan \u00b7 Cuba lagi",
    "Tidak dapat memuatkan mesej lebih awal",
    "Tiada imej atau video dalam 500 mesej lebih awal",
    "Terlalu banyak mesej lebih awal dimuatkan. Cari dalam perbualan untuk yang lebih awal.",
    "Teruskan mencari",
    "Imej ini tiada lagi di pelayan (mungkin telah ditarik balik atau dipadam)",
    "Tidak dapat mengesahkan status imej ini di pelayan, sila cuba lagi kemudian",
    "Tidak dapat dimainkan",
    "tidak dapat dipaparkan",
    "Muat turun gagal",
    "Tidak dapat menulis fail",
    "Cetakan gagal",
    "Cetakan dibatalkan",
    "Tidak dapat menyahkod imej ini",
    "Menyimpan...",
    "Simpan gagal",
    "Video ini tiada lagi di pelayan (mungkin telah ditarik balik atau dipadam)",
    "Tidak dapat mengesahkan status video ini di pelayan, sila cuba lagi kemudian",
)


/**
 * The rectangle, in print-area coordinates, where an image is drawn on a printed page.
 */
internal data class PrintPlacement(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
)

/** "image" or "video" for a message the conversation media list shows, otherwise null. */
internal fun conversationMediaKind(message: ChatMessage): String? {
    // View-once messages and media that the server no longer has or that lack a url are left out,
    // whatever their type.
    if (message.isViewOnce) return null
    val media = message.media ?: return null
    if (!media.availableOnServer) return null
    if (media.url == null) return null
    // A document whose MIME type starts with "video/", compared case-insensitively, is listed as a
    // video. Other documents, stickers and unknown types give null.
    return when (media.type) {
        "image" -> "image"
        "video" -> "video"
        "document" -> if (media.mimeType?.lowercase()?.startsWith("video/") == true) "video" else null
        else -> null
    }
}

/**
 * Sorted by ascending `sortKeyMillis`, so the result runs from oldest to newest.
 */
internal fun conversationMediaMessages(messages: List<ChatMessage>): List<ChatMessage> =
    messages.filter { conversationMediaKind(it) != null }.sortedBy { it.sortKeyMillis() }

/** Newest first. */
internal fun infoRailMediaMessages(messages: List<ChatMessage>): List<ChatMessage> =
    conversationMediaMessages(messages).asReversed()

/**
 * Same filter as the list overload, but it orders by each stored entry's `sortKey` rather than by
 * the message's own millis.
 */
internal fun conversationMediaMessages(store: MediaViewerStore): List<ChatMessage> =
    store.byId.values
        .filter { conversationMediaKind(it.message) != null }
        .sortedBy { it.sortKey }
        .map { it.message }

/**
 * The decode window around [currentId]: the current id first, then its older and newer neighbours
 * in [orderedIds] (oldest to newest). An id missing from the list keeps only itself.
 */
internal fun decodeNeighborIds(currentId: String, orderedIds: List<String>): Set<String> {
    // Example: with ids [a, b, c] and current b, the result is {b, a, c}. At either end of the
    // list only one neighbour is added, because `getOrNull` returns null past the bounds.
    val index = orderedIds.indexOf(currentId)
    if (index < 0) return setOf(currentId)
    val window = linkedSetOf(currentId)
    orderedIds.getOrNull(index - 1)?.let { window += it }
    orderedIds.getOrNull(index + 1)?.let { window += it }
    return window
}

/**
 * Every stored message is returned, media or not, ordered by the stored `sortKey`.
 */
internal fun storedMessagesSorted(store: MediaViewerStore): List<ChatMessage> =
    store.byId.values.sortedBy { it.sortKey }.map { it.message }

/**
 * A message counts as unqualified when any single flag disqualifies it, so a system message is
 * unqualified even when it still carries media.
 */
internal fun isMediaUnqualified(message: ChatMessage): Boolean =
    message.messageType == "system" || message.media == null || message.isHidden || message.isViewOnce

/**
 * This test is wider than `conversationMediaKind` because it also accepts stickers that are still
 * on the server. Such stickers need no url, but they must be neither view-once nor hidden.
 */
internal fun isStoredMediaItem(message: ChatMessage): Boolean {
    if (conversationMediaKind(message) != null) return true
    val media = message.media ?: return false
    return media.type == "sticker" && media.availableOnServer && !message.isViewOnce && !message.isHidden
}

/** A stored media item whose incoming update no longer qualifies as media. */
internal fun isPositiveMediaInvalidation(stored: ChatMessage, incoming: ChatMessage): Boolean =
    isStoredMediaItem(stored) && isMediaUnqualified(incoming)

/** Latest-page normalization sorts newest-first by [sortKeyMillis]. */
internal fun normalizePage0(messages: List<ChatMessage>): List<ChatMessage> =
    messages.sortedByDescending { it.sortKeyMillis() }

/**
 * Merges incoming messages into the store. A null [page] is latest/live data; a page of 0
 * is normalized newest-first; a positive [page] is a cursor page with its server position.
 */
internal fun ingestViewerMessages(
    store: MediaViewerStore,
    incoming: List<ChatMessage>,
    page: Int?,
): MediaViewerStore {
    // An empty batch returns the same store instance, so callers can compare by identity to see
    // that nothing changed.
    if (incoming.isEmpty()) return store
    // Only page 0 is re-sorted newest-first before ingestion, so an item's index in that page
    // reflects recency and not server arrival order.
    val ingestionBatch = if (page == 0) normalizePage0(incoming) else incoming
    val byId = store.byId.toMutableMap()
    val rejectedIds = store.rejectedIds
    ingestionBatch.forEachIndexed { indexInPage, message ->
        if (message.messageId in rejectedIds) return@forEachIndexed
        val existing = byId[message.messageId]
        // A positive page always overwrites the order with (page, index). Live data keeps an
        // existing entry's order, and a new entry gets page 0. Example: the fourth item of page 2
        // gets ServerOrder(2, 3), and a live update to that id later keeps (2, 3).
        val order = when {
            page != null && page > 0 -> ServerOrder(page, indexInPage)
            existing != null -> existing.order
            else -> ServerOrder(0, indexInPage)
        }
        // The message content is replaced on every ingest, even when the order is kept.
        byId[message.messageId] = StoredViewerMessage(message, order)
    }
    return store.copy(byId = byId)
}

/**
 * The message is removed and recorded as rejected in one step, which `ingestViewerMessages` relies
 * on to skip it later.
 */
internal fun invalidateStoredMessage(store: MediaViewerStore, messageId: String): MediaViewerStore =
    store.copy(
        byId = store.byId - messageId,
        rejectedIds = store.rejectedIds + messageId,
    )

/**
 * Export is decided by the stored copy; flags on the shown message alone cannot
 * authorize save/copy/print.
 */
internal fun mediaExportGate(
    message: ChatMessage,
    storedCopy: ChatMessage?,
): MediaExportGate = when {
    // View-once on either copy wins over every other check, so it is reported ahead of a missing
    // or invalidated stored copy.
    message.isViewOnce || storedCopy?.isViewOnce == true ->
        MediaExportGate.Reject(MediaExportRejectReason.ViewOnce)
    // `CheckServer` is returned only when a stored copy exists and still qualifies. It defers the
    // final decision to a server status check.
    storedCopy == null || isMediaUnqualified(storedCopy) ->
        MediaExportGate.Reject(MediaExportRejectReason.Invalidated)
    else -> MediaExportGate.CheckServer
}

internal fun fitScale(
    imageW: Int,
    imageH: Int,
    canvasW: Float,
    canvasH: Float,
    rotation: Int,
): Float {
    // A 90 or 270 degree turn swaps the bounding box. Example: a 400x200 image rotated 90 on an
    // 800x600 canvas fits a 200x400 box, giving min(4, 1.5) = 1.5.
    val (boxW, boxH) = if (rotation % 180 != 0) imageH to imageW else imageW to imageH
    // Empty images or canvases fall back to scale 1 and avoid division by zero.
    if (boxW <= 0 || boxH <= 0 || canvasW <= 0f || canvasH <= 0f) return 1f
    return minOf(canvasW / boxW, canvasH / boxH)
}

/** One image pixel maps to one logical pixel, i.e. 1/density. */
internal fun oneToOneScale(density: Float): Float = if (density <= 0f) 1f else 1f / density

internal fun clampMediaZoom(zoom: Float): Float =
    zoom.coerceIn(MEDIA_VIEWER_ZOOM_MIN, MEDIA_VIEWER_ZOOM_MAX)

internal fun zoomInMedia(zoom: Float): Float = clampMediaZoom(zoom * MEDIA_VIEWER_ZOOM_STEP)

internal fun zoomOutMedia(zoom: Float): Float = clampMediaZoom(zoom / MEDIA_VIEWER_ZOOM_STEP)

/**
 * Expects a rotation between 0 and 359, so 270 wraps to 0.
 */
internal fun rotateMedia(rotation: Int): Int = (rotation + 90) % 360

internal fun clampPan(
    panX: Float,
    panY: Float,
    drawW: Float,
    drawH: Float,
    canvasW: Float,
    canvasH: Float,
): Pair<Float, Float> {
    // Panning is only allowed along an axis where the drawn image overflows the canvas, and only
    // up to half the overflow. Example: drawW 1000 on an 800 canvas allows ±100, so a pan of 150
    // becomes 100.
    val maxX = if (drawW > canvasW) (drawW - canvasW) / 2f else 0f
    val maxY = if (drawH > canvasH) (drawH - canvasH) / 2f else 0f
    return panX.coerceIn(-maxX, maxX) to panY.coerceIn(-maxY, maxY)
}

internal fun mediaDisplayTransform(
    imageW: Int,
    imageH: Int,
    canvasW: Float,
    canvasH: Float,
    zoom: Float,
    panX: Float,
    panY: Float,
    rotation: Int,
    density: Float,
    zoomIsFit: Boolean = false,
): MediaDisplayTransform {
    // The box is rotation-aware so that pan is clamped against the size the image occupies on
    // screen.
    val (boxW, boxH) = if (rotation % 180 != 0) imageH to imageW else imageW to imageH
    val fit = fitScale(imageW, imageH, canvasW, canvasH, rotation)
    // A fit scale is used as is and is not held to the zoom limits, so it can be below 0.1 or
    // above 8. A zoom is held to the limits widened to that fit scale, so a step from it keeps it.
    val scale = if (zoomIsFit) fit else zoom.coerceIn(minOf(MEDIA_VIEWER_ZOOM_MIN, fit), maxOf(MEDIA_VIEWER_ZOOM_MAX, fit))
    val drawW = boxW * scale
    val drawH = boxH * scale
    val (clampedPanX, clampedPanY) = clampPan(panX, panY, drawW, drawH, canvasW, canvasH)
    return MediaDisplayTransform(
        scale = scale,
        rotationDegrees = rotation,
        panX = clampedPanX,
        panY = clampedPanY,
        canvasW = canvasW,
        canvasH = canvasH,
        imageW = imageW,
        imageH = imageH,
    )
}

/**
 * Stepping never moves the scale the wrong way when it lies outside the limits. Example: from a
 * fit scale of 10, zoom-in clamps 12.5 to 8 but keeps 10, while zoom-out gives 8. From 0.05,
 * zoom-out stays at 0.05.
 */
internal fun zoomScaleAfterStep(currentScale: Float, zoomIn: Boolean): Float =
    if (zoomIn) maxOf(currentScale, clampMediaZoom(currentScale * MEDIA_VIEWER_ZOOM_STEP))
    else minOf(currentScale, clampMediaZoom(currentScale / MEDIA_VIEWER_ZOOM_STEP))

/**
 * Zooms by one [MEDIA_VIEWER_ZOOM_STEP] centered on the cursor, so the image point under
 * the cursor stays put.
 */
internal fun wheelZoomKeepingPointer(
    transform: MediaDisplayTransform,
    pointerX: Float,
    pointerY: Float,
    zoomIn: Boolean,
): MediaDisplayTransform {
    // The point under the cursor is found in unrotated image coordinates using the old transform.
    val (imageXAtPointer, imageYAtPointer) = transform.mapCanvasToImage(pointerX, pointerY)
    val newScale = zoomScaleAfterStep(transform.scale, zoomIn)
    // This is the pointer's offset from the image centre, rotated into canvas orientation but not
    // yet scaled.
    val rel = rotateOffset(
        imageXAtPointer - transform.imageW / 2f,
        imageYAtPointer - transform.imageH / 2f,
        transform.rotationDegrees,
    )
    // Solving pointer = canvas centre + pan + offset * newScale for pan keeps the same image point
    // under the cursor at the new scale.
    val newPanX = pointerX - transform.canvasW / 2f - rel.first * newScale
    val newPanY = pointerY - transform.canvasH / 2f - rel.second * newScale
    val (boxW, boxH) = if (transform.rotationDegrees % 180 != 0) {
        transform.imageH to transform.imageW
    } else {
        transform.imageW to transform.imageH
    }
    // Clamping can move the point away from the cursor, for example when the new image no longer
    // overflows the canvas and pan is forced to 0.
    val (clampedPanX, clampedPanY) = clampPan(
        newPanX,
        newPanY,
        boxW * newScale,
        boxH * newScale,
        transform.canvasW,
        transform.canvasH,
    )
    return transform.copy(scale = newScale, panX = clampedPanX, panY = clampedPanY)
}

internal fun rotateOffset(dx: Float, dy: Float, rotationDegrees: Int): Pair<Float, Float> {
    // The matrix is a standard counter-clockwise rotation in y-down canvas space. At 90 degrees
    // (dx, dy) becomes roughly (-dy, dx), with small float error from cos.
    val radians = Math.toRadians(rotationDegrees.toDouble())
    val cos = kotlin.math.cos(radians).toFloat()
    val sin = kotlin.math.sin(radians).toFloat()
    return (dx * cos - dy * sin) to (dx * sin + dy * cos)
}

internal fun printPlacement(
    imageW: Int,
    imageH: Int,
    areaX: Double,
    areaY: Double,
    areaW: Double,
    areaH: Double,
): PrintPlacement {
    // Degenerate sizes return a zero-size placement at the area's origin instead of dividing by
    // zero.
    if (imageW <= 0 || imageH <= 0 || areaW <= 0.0 || areaH <= 0.0) {
        return PrintPlacement(areaX, areaY, 0.0, 0.0)
    }
    // The image is fitted whole and centred with its aspect ratio kept. Example: a 400x200 image
    // in a 600x600 area at (0, 0) scales by 1.5 to 600x300 at y = 150.
    val scale = minOf(areaW / imageW, areaH / imageH)
    val width = imageW * scale
    val height = imageH * scale
    return PrintPlacement(
        x = areaX + (areaW - width) / 2.0,
        y = areaY + (areaH - height) / 2.0,
        width = width,
        height = height,
    )
}

// ---------------------------------------------------------------------------
// Keyboard
// ---------------------------------------------------------------------------

/** Ctrl on Windows/Linux, Meta/Cmd on macOS (cross-platform shortcut modifier). */
internal fun shortcutModifierDown(isMac: Boolean, ctrl: Boolean, meta: Boolean): Boolean =
    if (isMac) meta else ctrl

/**
 * Without the shortcut modifier only the arrows and Escape are mapped. With it, the zoom, fit,
 * copy, save and print shortcuts are mapped, and both Plus and Equals zoom in so the unshifted key
 * also works.
 */
internal fun mapMediaViewerKey(
    key: MediaViewerLogicalKey,
    shortcutModifier: Boolean,
    isMac: Boolean,
): MediaViewerKeyAction? = if (!shortcutModifier) {
    when (key) {
        MediaViewerLogicalKey.Left -> MediaViewerKeyAction.StepOlder
        MediaViewerLogicalKey.Right -> MediaViewerKeyAction.StepNewer
        MediaViewerLogicalKey.Escape -> MediaViewerKeyAction.Close
        else -> null
    }
} else if (isMac && !shortcutModifier) {
    null
} else {
    when (key) {
        MediaViewerLogicalKey.Plus, MediaViewerLogicalKey.Equals -> MediaViewerKeyAction.ZoomIn
        MediaViewerLogicalKey.Minus -> MediaViewerKeyAction.ZoomOut
        MediaViewerLogicalKey.Zero -> MediaViewerKeyAction.Fit
        MediaViewerLogicalKey.C -> MediaViewerKeyAction.Copy
        MediaViewerLogicalKey.S -> MediaViewerKeyAction.SaveAs
        MediaViewerLogicalKey.P -> MediaViewerKeyAction.Print
        else -> null
    }
}

/**
 * Minimal EXIF orientation scanner. It accepts only a well-formed JPEG APP1 TIFF IFD
 * that can be parsed inside the supplied bytes, and otherwise returns the neutral
 * orientation.
 */
internal fun exifOrientation(bytes: ByteArray): Int {
    // Anything that does not begin with the JPEG start-of-image marker FF D8 is treated as
    // orientation 1, which means no transform.
    if (bytes.size < 4 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) return 1
    var offset = 2
    // Each loop pass reads one segment header: an FF byte, a marker byte, then a big-endian length
    // that counts its own two bytes.
    while (offset + 4 <= bytes.size) {
        if (bytes[offset] != 0xFF.toByte()) return 1
        val marker = bytes[offset + 1].toInt() and 0xFF
        offset += 2
        // End of image (D9) or start of scan (DA) ends the header area, so no metadata is searched
        // past it.
        if (marker == 0xD9 || marker == 0xDA) return 1
        if (offset + 2 > bytes.size) return 1
        val length = ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
        // A length that runs past the buffer stops the scan rather than reading out of bounds.
        if (length < 2 || offset + length > bytes.size) return 1
        // An APP1 segment without a readable orientation doesn't end the scan.
        if (marker == 0xE1) {
            val segmentEnd = offset + length
            readExifOrientation(bytes, offset + 2, segmentEnd)?.let { return it }
        }
        offset += length
    }
    return 1
}

private fun readExifOrientation(bytes: ByteArray, start: Int, end: Int): Int? {
    // A segment of at least 14 bytes is needed for the six-byte "Exif\0\0" header plus the
    // eight-byte TIFF header.
    if (end - start < 14) return null
    if (bytes[start] != 'E'.code.toByte() || bytes[start + 1] != 'x'.code.toByte() ||
        bytes[start + 2] != 'i'.code.toByte() || bytes[start + 3] != 'f'.code.toByte() ||
        bytes[start + 4] != 0.toByte() || bytes[start + 5] != 0.toByte()
    ) return null
    val tiff = start + 6
    if (tiff + 8 > end) return null
    // "II" selects little-endian and "MM" big-endian reads for every following 16- and 32-bit
    // value.
    val little = bytes[tiff] == 'I'.code.toByte() && bytes[tiff + 1] == 'I'.code.toByte()
    val bigEndian = bytes[tiff] == 'M'.code.toByte() && bytes[tiff + 1] == 'M'.code.toByte()
    if (!little && !bigEndian) return null
    // The first IFD offset is relative to the TIFF header. A large value read as a negative Int
    // fails the `ifd < tiff` check.
    val ifd = tiff + read32(bytes, tiff + 4, little)
    if (ifd < tiff || ifd > end - 2) return null
    val entries = read16(bytes, ifd, little)
    var entry = ifd + 2
    // Each IFD entry is 12 bytes: tag, type, count and value. The scan stops without a result if
    // an entry would pass the segment end.
    repeat(entries) {
        if (entry + 12 > end) return null
        // 0x0112 is the EXIF Orientation tag. Type 3 (SHORT) and type 4 (LONG) are read by their
        // declared width, and out-of-range values are clamped to 1..8.
        if (read16(bytes, entry, little) == 0x0112) {
            val type = read16(bytes, entry + 2, little)
            val value = when (type) {
                3 -> read16(bytes, entry + 8, little)
                4 -> read32(bytes, entry + 8, little)
                else -> read16(bytes, entry + 8, little)
            }
            return value.coerceIn(1, 8)
        }
        entry += 12
    }
    return null
}

/**
 * The returned value is unsigned 0..65535 because each byte is masked before combining.
 */
private fun read16(bytes: ByteArray, offset: Int, little: Boolean): Int {
    val a = bytes[offset].toInt() and 0xFF
    val b = bytes[offset + 1].toInt() and 0xFF
    return if (little) a or (b shl 8) else (a shl 8) or b
}

/**
 * The result can be negative when the top bit is set, since it is packed into a signed Int.
 */
private fun read32(bytes: ByteArray, offset: Int, little: Boolean): Int {
    val a = bytes[offset].toInt() and 0xFF
    val b = bytes[offset + 1].toInt() and 0xFF
    val c = bytes[offset + 2].toInt() and 0xFF
    val d = bytes[offset + 3].toInt() and 0xFF
    return if (little) a or (b shl 8) or (c shl 16) or (d shl 24)
    else (a shl 24) or (b shl 16) or (c shl 8) or d
}

/**
 * EXIF orientations 5 to 8 involve a quarter turn, so the displayed width and height swap.
 */
internal fun orientedSize(width: Int, height: Int, orientation: Int): Pair<Int, Int> =
    if (orientation in 5..8) height to width else width to height

/**
 * True when a fetched page is non-empty and holds no item older than the earliest
 * message already in the store.
 */
internal fun pageIsCatchUp(
    items: List<ChatMessage>,
    earliestStoredMillis: Long,
): Boolean = items.isNotEmpty() && items.all { it.sortKeyMillis() >= earliestStoredMillis }

/** Picks the localized string set for a UI language code. */
internal fun desktopMediaViewerStrings(uiLanguage: String?): DesktopMediaViewerStrings {
    // Null or "auto" becomes "en". The code is lowercased and matched exactly, so "ZH" picks the
    // Chinese set but "zh-cn" falls to English.
    val code = uiLanguage?.takeIf { it != "auto" }?.lowercase() ?: "en"
    // Every code other than "ms" and "zh" receives the English set.
    return when (code) {
        "ms" -> desktopMediaViewerMalay
        "ta" -> desktopMediaViewerEnglish
        "zh" -> desktopMediaViewerChinese
        else -> desktopMediaViewerEnglish
    }
}

/** Maps a notice code to its final localized text, or null for no notice. */
internal fun mediaViewerNoticeText(notice: MediaViewerNotice?, uiLanguage: String?): String? {
    val strings = desktopMediaViewerStrings(uiLanguage)
    // The `when` has no else branch and is used as the result, so a new `MediaViewerNotice` value
    // must be given a branch here before the code compiles.
    return when (notice) {
        null -> null
        MediaViewerNotice.AlreadyOldest -> strings.alreadyOldest
        MediaViewerNotice.AlreadyNewest -> strings.alreadyNewest
        MediaViewerNotice.FetchFailed -> strings.fetchFailed
        MediaViewerNotice.CursorDidNotAdvance -> strings.cursorDidNotAdvance
        MediaViewerNotice.PageLimitReached -> strings.pageLimitReached
        MediaViewerNotice.TotalLimitReached -> strings.totalLimitReached
        MediaViewerNotice.MediaGone -> strings.mediaGone
        MediaViewerNotice.MediaUnknown -> strings.mediaUnknown
        MediaViewerNotice.CannotPlay -> strings.cannotPlay
        MediaViewerNotice.CannotDisplay -> strings.cannotDisplay
        MediaViewerNotice.DownloadFailed -> strings.downloadFailed
        MediaViewerNotice.WriteFailed -> strings.writeFailed
        MediaViewerNotice.PrintFailed -> strings.printFailed
        MediaViewerNotice.PrintCancelled -> strings.printCancelled
        MediaViewerNotice.DecodeFailed -> strings.decodeFailed
    }
}
