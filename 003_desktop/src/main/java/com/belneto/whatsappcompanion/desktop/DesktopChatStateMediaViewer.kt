package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.snapshotFlow

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.sortKeyMillis

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Open the App-owned viewer for a media message; ignores view-once media. */
internal fun DesktopChatState.openMediaViewer(message: ChatMessage) {
    if (message.isViewOnce) return // view-once PROTECTION: never open
    val chat = selectedChat ?: return
    // Cancels the previous session's close watcher and ingest collector before new ones are
    // launched, so two collectors never write to the same viewer.
    closeMediaViewerJobs()

    // Session numbers also advance on close. Example: open gives 1, close gives 2, the next open
    // gives 3. In-flight work from session 1 then fails viewerSessionStillActive.
    val session = mediaViewer.sessionNumber + 1
    val openedKey = Triple(chat.chatId, sessionEpoch, chatContentGeneration)

    // Seed with the chat's already-ingested slice, then fold in the opened item
    // (it may sit just past the loaded batch).
    var store = ingestViewerMessages(MediaViewerStore(), messages, 0)
    store = ingestViewerMessages(store, listOf(message), 0)

    // The opened target counts as a gallery item only if it is media. Otherwise the viewer opens
    // in single-item mode.
    val mediaList = conversationMediaMessages(store) // PROTECTION: media only
    val inList = mediaList.any { it.messageId == message.messageId }
    // Decoded images from an earlier session are never reused.
    mediaViewerDecodeCache.clear()

    mediaViewer = MediaViewerUi(
        open = true,
        sessionNumber = session,
        openedChatId = chat.chatId,
        openedEpoch = sessionEpoch,
        openedGeneration = chatContentGeneration,
        current = message,
        store = store,
        singleItem = !inList, // a non-media opened target has no gallery
        alwaysOnTop = mediaViewer.alwaysOnTop,
        fetchStatus = OlderFetchStatus.Idle,
        zoom = 1f,
        zoomIsFit = true,
        panX = 0f,
        panY = 0f,
        rotation = 0,
    )

    // Both jobs are stored so closeMediaViewerJobs can cancel them on close or re-open.
    mediaViewerCloseJob = scope.launch { watchOpenedMediaKey(this@openMediaViewer, openedKey) }
    mediaViewerIngestJob = scope.launch {
        // Re-ingest fresh chat messages into the viewer store (grow + backfill).
        snapshotFlow { messages }.collect { latest -> applyStateMessagesToViewer(latest) }
    }
}

internal fun DesktopChatState.closeMediaViewer() {
    closeMediaViewerJobs()
    mediaViewerDecodeCache.clear()
    mediaViewerAwtWindow = null
    // Keeps the opened chat/epoch/generation and the always-on-top choice.
    mediaViewer = mediaViewer.copy(
        open = false,
        sessionNumber = mediaViewer.sessionNumber + 1,
        current = null,
        store = MediaViewerStore(),
        singleItem = false,
        fetchStatus = OlderFetchStatus.Idle,
        seenNextCursors = emptySet(),
        pendingNextCursor = null,
        didNullFetch = false,
        nextFetchPageNumber = 1,
        totalPagesFetched = 0,
        consecutiveEmptyCountingPages = 0,
        fetchInFlight = false,
        exportBusy = false,
        notice = null,
        showGrid = false,
        zoom = 1f,
        zoomIsFit = true,
        panX = 0f,
        panY = 0f,
        rotation = 0,
        canvasW = 0f,
        canvasH = 0f,
        imageW = 0,
        imageH = 0,
        editor = MediaImageEditorState(),
        imageTools = MediaViewerImageToolsState(),
    )
}

/** Step toward NEWER media. Stays local; surfaces AlreadyNewest at the edge. */
internal fun DesktopChatState.mediaViewerStepNewer() {
    if (!matchesViewerContext()) return
    val ui = mediaViewer
    if (!ui.open || ui.singleItem) return
    val list = conversationMediaMessages(ui.store)
    // The media list runs oldest to newest, so "newer" is index + 1. A current item not found (-1)
    // also reports AlreadyNewest.
    val index = list.indexOfFirst { it.messageId == ui.current?.messageId }
    if (index >= 0 && index < list.lastIndex) {
        showViewerItem(list[index + 1])
    } else {
        mediaViewer = mediaViewer.copy(notice = MediaViewerNotice.AlreadyNewest)
    }
}

/**
 * Step toward OLDER media. Uses already-loaded gallery items when possible;
 * otherwise starts bounded, session/chat-guarded pagination, or reports why
 * paging has stopped.
 */
internal fun DesktopChatState.mediaViewerStepOlder(
    fetchPage: (suspend (String?) -> ConversationPage)? = null,
) {
    if (!matchesViewerContext()) return
    val ui = mediaViewer
    if (!ui.open || ui.singleItem) return
    val list = conversationMediaMessages(ui.store)
    val index = list.indexOfFirst { it.messageId == ui.current?.messageId }
    // Index 0 or a missing current item falls through to the fetch status below.
    if (index > 0) {
        showViewerItem(list[index - 1])
        return
    }
    when (ui.fetchStatus) {
        OlderFetchStatus.ReachedBeginning ->
            mediaViewer = mediaViewer.copy(notice = MediaViewerNotice.AlreadyOldest)
        OlderFetchStatus.TotalLimitReached ->
            mediaViewer = mediaViewer.copy(notice = MediaViewerNotice.TotalLimitReached)
        OlderFetchStatus.PageLimitReached ->
            mediaViewer = mediaViewer.copy(notice = MediaViewerNotice.PageLimitReached)
        // Failed, CursorDidNotAdvance and Idle all retry paging from the last stored cursor.
        OlderFetchStatus.Failed, OlderFetchStatus.CursorDidNotAdvance, OlderFetchStatus.Idle ->
            startOlderFetch(fetchPage, continueAfterLimit = false)
    }
}

/** "Search older messages" — continue paging after a page-limit stop. */
internal fun DesktopChatState.mediaViewerContinueSearch(
    fetchPage: (suspend (String?) -> ConversationPage)? = null,
) {
    if (!matchesViewerContext()) return
    if (!mediaViewer.open) return
    // Only a page-limit stop can be continued; other statuses are ignored.
    if (mediaViewer.fetchStatus == OlderFetchStatus.PageLimitReached) {
        startOlderFetch(fetchPage, continueAfterLimit = true)
    }
}

/** "Locate in chat" — close the viewer and jump to the current message. */
internal fun DesktopChatState.mediaViewerLocateInChat() {
    if (!matchesViewerContext()) return
    val current = mediaViewer.current ?: return
    val config = authConfig ?: return
    val chat = selectedChat ?: return
    // Include ONLY viewer-known context at/after the displayed message, so the
    // loaded search starts NEAR the target instead of at the chat bottom.
    val store = mediaViewer.store
    val currentKey = store.sortKeyOf(current.messageId)
        ?: MediaSortKey(current.sortKeyMillis(), ServerOrder(0, 0))
    val loaded = messages
    val loadedIds = loaded.mapTo(HashSet()) { it.messageId }
    val bounded = storedMessagesSorted(store).filter { stored ->
        val key = store.sortKeyOf(stored.messageId)
        // Ids already in the loaded batch are skipped so initialMessages holds no duplicates.
        key != null && key >= currentKey && stored.messageId !in loadedIds
    }
    val initialMessages = loaded + bounded
    closeMediaViewer()
    jumpToConversationMessage(
        message = current,
        initialMessages = initialMessages,
        fetchPage = { before, _ -> fetchConversationPage(config, chat, before).items },
    )
}

// --- Export (App-owned state, bounded original-bytes API) ------------------------

internal fun DesktopChatState.mediaViewerSaveAs() = runMediaExport(MediaExportKind.SaveAs)
internal fun DesktopChatState.mediaViewerCopy() = runMediaExport(MediaExportKind.Copy)
internal fun DesktopChatState.mediaViewerPrint() = runMediaExport(MediaExportKind.Print)
internal fun DesktopChatState.mediaViewerOpenWithSystem() =
    runMediaExport(MediaExportKind.OpenWithSystem)

// --- Viewer toggles ---------------------------------------------------------------

/** Toggle the always-on-top request. */
internal fun DesktopChatState.mediaViewerToggleAlwaysOnTop() {
    if (!mediaViewer.open) return
    mediaViewer = mediaViewer.copy(alwaysOnTop = !mediaViewer.alwaysOnTop)
}

/** Toggle the inline contact-sheet grid (gallery mode only). */
internal fun DesktopChatState.mediaViewerToggleGrid() {
    val ui = mediaViewer
    if (!ui.open || ui.singleItem) return
    mediaViewer = ui.copy(showGrid = !ui.showGrid)
}

/** Pick a grid thumbnail: show it, close the grid, stay open. */
internal fun DesktopChatState.mediaViewerSelectFromGrid(message: ChatMessage) {
    if (!matchesViewerContext()) return
    if (!mediaViewer.open) return
    showViewerItem(message)
    // showViewerItem already hides the grid; this keeps the grid closed even if that changes.
    mediaViewer = mediaViewer.copy(showGrid = false)
}

// --- Canvas zoom / pan / rotate / reset (images only) ---------------------------

internal fun DesktopChatState.mediaViewerZoomIn() {
    if (!mediaViewer.open || !isImageLikeCurrent()) return
    val live = mediaViewer
    // Steps start from the scale actually on screen. Example: a Fit view rendered at 0.4 zooms in
    // from 0.4, not from the stored 1f.
    val current = currentDisplayScale(live)
    mediaViewer = live.copy(
        zoomIsFit = false,
        zoom = zoomScaleAfterStep(current, zoomIn = true),
        notice = null,
    )
}

internal fun DesktopChatState.mediaViewerZoomOut() {
    if (!mediaViewer.open || !isImageLikeCurrent()) return
    val live = mediaViewer
    val current = currentDisplayScale(live)
    mediaViewer = live.copy(
        zoomIsFit = false,
        zoom = zoomScaleAfterStep(current, zoomIn = false),
        notice = null,
    )
}

internal fun DesktopChatState.mediaViewerFit() {
    if (!mediaViewer.open || !isImageLikeCurrent()) return
    mediaViewer = mediaViewer.copy(zoomIsFit = true, zoom = 1f, panX = 0f, panY = 0f, notice = null)
}

/** 1:1 at physical resolution — see [oneToOneScale]. */
internal fun DesktopChatState.mediaViewerOneToOne(density: Float) {
    if (!mediaViewer.open || !isImageLikeCurrent()) return
    mediaViewer = mediaViewer.copy(
        zoomIsFit = false,
        zoom = oneToOneScale(density),
        panX = 0f,
        panY = 0f,
        notice = null,
    )
}

internal fun DesktopChatState.mediaViewerRotate() {
    if (!mediaViewer.open || !isImageLikeCurrent()) return
    val live = mediaViewer
    mediaViewer = live.copy(rotation = rotateMedia(live.rotation), panX = 0f, panY = 0f, notice = null)
}

/** Drag-to-pan: moves the image and leaves Fit mode. */
internal fun DesktopChatState.mediaViewerApplyPanDelta(dx: Float, dy: Float) {
    val live = mediaViewer
    if (!live.open) return
    mediaViewer = live.copy(zoomIsFit = false, panX = live.panX + dx, panY = live.panY + dy)
}

/** Double-click: a Fit view switches to 1:1 at the given density; any other view
 *  returns to Fit. Images only. */
internal fun DesktopChatState.mediaViewerToggleFitOrOneToOne(density: Float) {
    val live = mediaViewer
    if (!live.open || !isImageLikeCurrent()) return
    // Fit switches to 1:1; any zoomed or panned view returns to Fit.
    if (live.zoomIsFit) mediaViewerOneToOne(density) else mediaViewerFit()
}

/** Mouse-wheel zoom keeps the image point under the cursor fixed (images only).
 *  The on-screen base transform is derived from the LIVE session (image size +
 *  reported canvas + Fit/zoom + rotation + density), so the cursor mapping
 *  matches what the user sees. */
internal fun DesktopChatState.mediaViewerWheelZoom(
    pointerX: Float,
    pointerY: Float,
    zoomIn: Boolean,
    density: Float,
) {
    val live = mediaViewer
    if (!live.open || !isImageLikeCurrent()) return
    // Before the first decode or canvas report, the sizes are 0. They are floored at 1 so the
    // transform never divides by zero.
    val imageW = live.imageW.coerceAtLeast(1)
    val imageH = live.imageH.coerceAtLeast(1)
    val canvasW = if (live.canvasW > 0f) live.canvasW else 1f
    val canvasH = if (live.canvasH > 0f) live.canvasH else 1f
    val base = mediaDisplayTransform(
        imageW, imageH, canvasW, canvasH, live.zoom, live.panX, live.panY,
        live.rotation, density, live.zoomIsFit,
    )
    val next = wheelZoomKeepingPointer(base, pointerX, pointerY, zoomIn)
    mediaViewer = live.copy(
        zoomIsFit = false,
        zoom = next.scale,
        panX = next.panX,
        panY = next.panY,
        notice = null,
    )
}

/** The canvas reports its real on-screen size; an unchanged size is ignored. */
internal fun DesktopChatState.mediaViewerReportCanvasSize(width: Float, height: Float) {
    val live = mediaViewer
    if (!live.open) return
    // Exact equality skips redundant writes, so a repeated report of the same size causes no state
    // change.
    if (live.canvasW == width && live.canvasH == height) return
    mediaViewer = live.copy(canvasW = width, canvasH = height)
}

// --- Decoded images ---------------------------------------------------------------

/** Record a completed decode from the canvas: cache it, keep only the relevant
 * neighbour window warm, and take its size when it is still the current item.
 * Reads LIVE state after caching so a late decode callback never applies
 * dimensions to another item. */
internal fun DesktopChatState.noteDecodedViewerImage(image: DecodedViewerImage) {
    if (!mediaViewer.open) return

    // The decode is cached before the current-item check. The neighbour window then decides
    // whether it is kept.
    mediaViewerDecodeCache.put(image)
    retainViewerDecodeNeighbors()

    val live = mediaViewer
    // A late decode for an item the user has already left must not set the shown image's size.
    if (live.current?.messageId != image.messageId) return
    mediaViewer = live.copy(imageW = image.width, imageH = image.height)
}

/** Keep only the decoded entries around the session's current image. Older
 * decoded frames are dropped as the user moves; the cache never persists past
 * close/re-open because [closeMediaViewer] clears it. */
internal fun DesktopChatState.retainViewerDecodeNeighbors() {
    val ui = mediaViewer
    if (!ui.open) {
        mediaViewerDecodeCache.clear()
        return
    }
    val currentId = ui.current?.messageId
    if (currentId == null) {
        mediaViewerDecodeCache.clear()
        return
    }

    // In single-item mode only the current image stays cached.
    val mediaIds = if (ui.singleItem) {
        listOf(currentId)
    } else {
        conversationMediaMessages(ui.store).map { it.messageId }
    }
    mediaViewerDecodeCache.retain(decodeNeighborIds(currentId, mediaIds))
}

// --- Protected seams --------------------------------------------------------------

/** One conversation page; an injected fetcher takes precedence over the network. */
internal fun DesktopChatState.defaultConversationPage(cursor: String?): ConversationPage {
    // These throw IllegalStateException. Inside startOlderFetch, that is caught as an Exception
    // and ends paging as Failed.
    val config = authConfig ?: error("Not signed in")
    val chat = selectedChat ?: error("No chat")
    return conversationPageFetcher?.invoke(config, chat, cursor)
        ?: fetchConversationPage(config, chat, cursor)
}

/**
 * Export-only original-bytes obtainer (NEVER paints). An override hook wins;
 * otherwise the local hook, then the store file (type from media.type, then
 * "attachment"), then the download hook, then the default download.
 */
suspend fun DesktopChatState.exportOriginal(message: ChatMessage): ByteArray? {
    // An override hook replaces the whole chain and runs on the caller's dispatcher, not IO.
    mediaViewerFetchOriginal?.let { return it(message) }
    return withContext(Dispatchers.IO) {
        val local = mediaViewerLocalOriginal?.invoke(message)
            ?: defaultLocalOriginal(message)
        // A local hit never triggers a download.
        if (local != null) return@withContext local
        mediaViewerDownloadOriginal?.invoke(message) ?: defaultDownloadOriginal(message)
    }
}

// --- Internals --------------------------------------------------------------------

private fun DesktopChatState.closeMediaViewerJobs() {
    mediaViewerCloseJob?.cancel()
    mediaViewerCloseJob = null
    mediaViewerIngestJob?.cancel()
    mediaViewerIngestJob = null
}

/** Session + chat + generation all still current; otherwise every action no-ops. */
internal fun DesktopChatState.matchesViewerContext(): Boolean {
    val ui = mediaViewer
    return ui.open &&
        selectedChat?.chatId == ui.openedChatId &&
        sessionEpoch == ui.openedEpoch &&
        chatContentGeneration == ui.openedGeneration
}

/** Session/epoch/chat/generation guard for in-flight IO recheck. */
internal fun DesktopChatState.viewerSessionStillActive(
    session: Int,
    epoch: Int,
    chatId: String?,
    generation: Int,
): Boolean {
    val ui = mediaViewer
    return ui.open &&
        ui.sessionNumber == session &&
        sessionEpoch == epoch &&
        selectedChat?.chatId == chatId &&
        chatContentGeneration == generation
}

/** Fresh chat messages inside an open viewer: positive invalidation deletes the
 * displayed local copy and hides the message from the gallery; other events merge
 * (fresh wins). Never mutates the live chat batch. */
internal fun DesktopChatState.applyStateMessagesToViewer(latest: List<ChatMessage>) {
    if (!mediaViewer.open) return
    // Act on THIS session's item value; a re-opened session must not be invalidated
    // by stale live state that shares the messageId.
    val openedSession = mediaViewer
    var store = openedSession.store
    var currentInvalidated = false
    latest.forEach { fresh ->
        val known = store.byId[fresh.messageId]
        if (known != null && isPositiveMediaInvalidation(known.message, fresh)) {
            deleteDisplayedLocalCopies(known.message)
            store = invalidateStoredMessage(store, fresh.messageId)
            // Compares against the opened session's item, not the live one, as the comment above
            // requires.
            if (openedSession.current?.messageId == fresh.messageId) currentInvalidated = true
            return@forEach
        }
        store = ingestViewerMessages(store, listOf(fresh), 0)
    }
    val live = mediaViewer
    if (!live.open) return
    // Ids rejected in either the live or the working store stay rejected and are removed from
    // byId. A later fresh copy therefore cannot bring an invalidated item back.
    val invalidated = live.store.rejectedIds + store.rejectedIds
    store = store.copy(byId = store.byId.filterKeys { it !in invalidated }, rejectedIds = invalidated)
    // The displayed item was deleted or expired, so the viewer closes instead of showing it.
    if (currentInvalidated) {
        mediaViewer = live.copy(store = store)
        closeMediaViewer()
        return
    }
    val currentRef = live.current ?: openedSession.current
    val refreshedCurrent = when {
        currentRef == null -> null
        // An item already rejected keeps the live current value unchanged rather than a stale
        // stored copy.
        currentRef.messageId in invalidated -> live.current
        else -> store.byId[currentRef.messageId]?.message ?: currentRef
    }
    val mediaList = conversationMediaMessages(store)
    val stillInStore = refreshedCurrent != null &&
        mediaList.any { it.messageId == refreshedCurrent.messageId }
    mediaViewer = live.copy(
        store = store,
        current = refreshedCurrent,
        singleItem = openedSession.singleItem ||
            (refreshedCurrent != null && !stillInStore &&
                conversationMediaKind(refreshedCurrent) == null),
    )
}

private fun DesktopChatState.showViewerItem(message: ChatMessage) {
    // Fresh item: clear the notice and grid, reset the transform and the decoded
    // size so the old image's width/height are not reused for the new one.
    mediaViewer = mediaViewer.copy(
        current = message,
        notice = null,
        showGrid = false,
        zoomIsFit = true,
        zoom = 1f,
        panX = 0f,
        panY = 0f,
        rotation = 0,
        imageW = 0,
        imageH = 0,
    )
    // Retain only the relevant decoded-neighbour window on gallery navigation.
    retainViewerDecodeNeighbors()
}

/** The scale currently on screen: the rendered Fit scale in Fit mode, else the zoom. */
private fun DesktopChatState.currentDisplayScale(ui: MediaViewerUi): Float =
    if (ui.zoomIsFit) {
        fitScale(
            imageW = ui.imageW.coerceAtLeast(1),
            imageH = ui.imageH.coerceAtLeast(1),
            canvasW = if (ui.canvasW > 0f) ui.canvasW else 1f,
            canvasH = if (ui.canvasH > 0f) ui.canvasH else 1f,
            rotation = ui.rotation,
        )
    } else {
        ui.zoom
    }

/** Zoom/pan/rotate/reset only matter for still images: video is excluded, a known
 *  image kind qualifies, otherwise the media type must be image or sticker. */
private fun DesktopChatState.isImageLikeCurrent(): Boolean {
    val message = mediaViewer.current ?: return false
    val kind = conversationMediaKind(message)
    return when {
        kind == "video" -> false
        kind == "image" -> true
        else -> message.media?.type == "image" || message.media?.type == "sticker"
    }
}

/** Bounded older-page fetch: stops once the current item gains an older
 * neighbour, at the chat start, after five counting pages without new media,
 * at 50 pages in total, or when a cursor repeats; it never continues past a
 * session/chat/generation change. */
private fun DesktopChatState.startOlderFetch(
    fetchPage: (suspend (String?) -> ConversationPage)?,
    continueAfterLimit: Boolean,
) {
    val ui = mediaViewer
    // PageLimitReached is deliberately not rejected here, so mediaViewerContinueSearch can resume;
    // ReachedBeginning and TotalLimitReached are final for the session.
    if (!ui.open || ui.fetchInFlight || ui.singleItem) return
    if (ui.fetchStatus == OlderFetchStatus.ReachedBeginning) return
    if (ui.fetchStatus == OlderFetchStatus.TotalLimitReached) return

    val sessionNumber = ui.sessionNumber
    val sessionEpoch = ui.openedEpoch
    val chatId = ui.openedChatId
    val generation = ui.openedGeneration
    // Earliest known timestamp, used to recognise catch-up pages.
    val earliestMillis = ui.store.earliestMillis()
    val current = ui.current ?: return
    val anchorId = current.messageId

    mediaViewer = ui.copy(
        fetchInFlight = true,
        fetchStatus = if (continueAfterLimit) OlderFetchStatus.Idle else ui.fetchStatus,
        notice = null,
        consecutiveEmptyCountingPages = if (continueAfterLimit) 0 else ui.consecutiveEmptyCountingPages,
    )

    val loader: suspend (String?) -> ConversationPage = fetchPage ?: { cursor ->
        withContext(Dispatchers.IO) { defaultConversationPage(cursor) }
    }
    scope.launch {
        try {
            // A fetched page is merged at the top of the next pass.
            var pending: ConversationPage? = null
            // Loop order per pass: apply the pending page, recheck the session, enforce the
            // 50-page total, pick the cursor, then fetch. The first pass has no pending page, so
            // it goes straight to the checks and the fetch.
            while (true) {
                pending?.let { page ->
                    pending = null
                    if (!viewerSessionStillActive(sessionNumber, sessionEpoch, chatId, generation)) {
                        // Each pass first merges the page fetched on the previous pass, so this
                        // check runs after every suspension. A close, re-open, chat switch or
                        // generation change during the fetch makes the page be dropped unapplied.
                        return@launch
                    }
                    val state = mediaViewer
                    val cursor = page.nextCursor
                    // A repeated cursor would make the loop fetch the same page forever, so paging
                    // stops with CursorDidNotAdvance.
                    if (cursor != null && cursor in state.seenNextCursors) {
                        mediaViewer = state.copy(
                            fetchInFlight = false,
                            fetchStatus = OlderFetchStatus.CursorDidNotAdvance,
                            notice = MediaViewerNotice.CursorDidNotAdvance,
                        )
                        return@launch
                    }
                    val mediaIdsBefore = conversationMediaMessages(state.store).map { it.messageId }.toSet()
                    val store = ingestViewerMessages(state.store, page.items, state.nextFetchPageNumber)
                    val mediaList = conversationMediaMessages(store)
                    // The anchor must sit at index 1 or later so that index - 1 exists. Index 0
                    // means it is still the oldest known media, and paging continues.
                    val foundCurrent = mediaList.indexOfFirst { it.messageId == anchorId } > 0
                    val catchUp = pageIsCatchUp(page.items, earliestMillis)
                    val newMedia = mediaList.any { item ->
                        item.messageId !in mediaIdsBefore && conversationMediaKind(item) != null
                    }
                    val previousStreak = state.consecutiveEmptyCountingPages
                    // Catch-up pages leave the streak unchanged, a page adding new media resets it
                    // to 0, and any other page adds 1. Example: streak 4 plus one page without new
                    // media gives 5, which stops paging below.
                    val streak = if (catchUp) previousStreak else if (newMedia) 0 else previousStreak + 1
                    val guard = if (cursor != null) state.seenNextCursors + cursor else state.seenNextCursors
                    if (foundCurrent) {
                        // Show the item just older than the current one.
                        val index = mediaList.indexOfFirst { it.messageId == anchorId }
                        mediaViewer = state.copy(
                            current = mediaList[index - 1],
                            store = store,
                            fetchInFlight = false,
                            fetchStatus = OlderFetchStatus.Idle,
                            seenNextCursors = guard,
                            pendingNextCursor = cursor,
                            didNullFetch = true,
                            nextFetchPageNumber = state.nextFetchPageNumber + 1,
                            totalPagesFetched = state.totalPagesFetched + 1,
                            consecutiveEmptyCountingPages = streak,
                            notice = null,
                            zoom = 1f,
                            zoomIsFit = true,
                            panX = 0f,
                            panY = 0f,
                            rotation = 0,
                            // As in showViewerItem: the older item's decode sets its own size.
                            imageW = 0,
                            imageH = 0,
                        )
                        retainViewerDecodeNeighbors()
                        return@launch
                    }
                    if (cursor == null) {
                        mediaViewer = state.copy(
                            store = store,
                            fetchInFlight = false,
                            fetchStatus = OlderFetchStatus.ReachedBeginning,
                            notice = MediaViewerNotice.AlreadyOldest,
                            seenNextCursors = guard,
                            pendingNextCursor = null,
                            didNullFetch = true,
                            nextFetchPageNumber = state.nextFetchPageNumber + 1,
                            totalPagesFetched = state.totalPagesFetched + 1,
                            consecutiveEmptyCountingPages = streak,
                        )
                        return@launch
                    }
                    // A catch-up page never trips this limit. mediaViewerContinueSearch restarts
                    // with the streak at 0, allowing five more counting pages.
                    if (!catchUp && streak >= MEDIA_VIEWER_OLDER_PAGE_LIMIT) {
                        mediaViewer = state.copy(
                            store = store,
                            fetchInFlight = false,
                            fetchStatus = OlderFetchStatus.PageLimitReached,
                            notice = MediaViewerNotice.PageLimitReached,
                            seenNextCursors = guard,
                            pendingNextCursor = cursor,
                            didNullFetch = true,
                            nextFetchPageNumber = state.nextFetchPageNumber + 1,
                            totalPagesFetched = state.totalPagesFetched + 1,
                            consecutiveEmptyCountingPages = streak,
                        )
                        return@launch
                    }
                    mediaViewer = state.copy(
                        store = store,
                        seenNextCursors = guard,
                        pendingNextCursor = cursor,
                        didNullFetch = true,
                        nextFetchPageNumber = state.nextFetchPageNumber + 1,
                        totalPagesFetched = state.totalPagesFetched + 1,
                        consecutiveEmptyCountingPages = streak,
                    )
                }

                val state = mediaViewer
                if (!viewerSessionStillActive(sessionNumber, sessionEpoch, chatId, generation)) {
                    return@launch
                }
                // totalPagesFetched is not reset by continueAfterLimit, so "Search older messages"
                // cannot go past 50 pages in one session.
                if (state.totalPagesFetched >= MEDIA_VIEWER_TOTAL_PAGE_LIMIT) {
                    mediaViewer = state.copy(
                        fetchInFlight = false,
                        fetchStatus = OlderFetchStatus.TotalLimitReached,
                        notice = MediaViewerNotice.TotalLimitReached,
                    )
                    return@launch
                }
                // didNullFetch marks that a page has already been applied. Before that, paging
                // starts with a null cursor; after it, a null pendingNextCursor means the chat
                // start was reached.
                val nextCursor = if (state.didNullFetch) state.pendingNextCursor else null
                if (state.didNullFetch && nextCursor == null) {
                    mediaViewer = state.copy(
                        fetchInFlight = false,
                        fetchStatus = OlderFetchStatus.ReachedBeginning,
                        notice = MediaViewerNotice.AlreadyOldest,
                    )
                    return@launch
                }

                // Fetch the next page; a failed fetch stops paging with a notice.
                try {
                    pending = loader(nextCursor)
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (e: Exception) {
                    if (viewerSessionStillActive(sessionNumber, sessionEpoch, chatId, generation)) {
                        mediaViewer = mediaViewer.copy(
                            fetchInFlight = false,
                            fetchStatus = OlderFetchStatus.Failed,
                            notice = MediaViewerNotice.FetchFailed,
                        )
                    }
                    return@launch
                }
            }
        } finally {
            // Clears fetchInFlight on every exit, including cancellation, but only for the same
            // open session. A newer session's flag is never touched.
            if (sessionNumber == mediaViewer.sessionNumber && mediaViewer.open && mediaViewer.fetchInFlight) {
                mediaViewer = mediaViewer.copy(fetchInFlight = false)
            }
        }
    }
}

private fun DesktopChatState.runMediaExport(kind: MediaExportKind) {
    if (!matchesViewerContext()) return
    val ui = mediaViewer
    if (!ui.open || ui.exportBusy) return
    // Export works on this snapshot. Later navigation does not change which item is exported.
    val displayed = ui.current ?: return
    val stored = ui.store.byId[displayed.messageId]?.message

    // Only items the gate sends to the server check can be exported.
    when (mediaExportGate(displayed, stored)) {
        MediaExportGate.CheckServer -> Unit
        is MediaExportGate.Reject -> return
    }

    val sessionNumber = ui.sessionNumber
    val sessionEpoch = ui.openedEpoch
    val chatId = ui.openedChatId
    val generation = ui.openedGeneration
    val snapshot = displayed
    // Mark the export busy until it completes.
    mediaViewer = ui.copy(exportBusy = true, notice = null)

    // The checker and auth are captured at click time, so the check runs against the state the
    // user acted on.
    val serverCheck = viewerServerChecker()
    val authForCheck = authConfig
    scope.launch {
        // Server check first — a Gone item never surfaces a filesystem prompt.
        val check = runViewerServerCheck(serverCheck, authForCheck, snapshot)
        if (!viewerSessionStillActive(sessionNumber, sessionEpoch, chatId, generation)) {
            // On a session change the busy flag is only cleared for the same open session.
            if (sessionNumber == mediaViewer.sessionNumber && mediaViewer.open) {
                mediaViewer = mediaViewer.copy(exportBusy = false)
            }
            return@launch
        }
        // Gone prunes the item and picks a neighbour. Unknown and AuthRevoked both surface
        // MediaUnknown. No bytes are fetched unless the result is Present.
        if (check != MediaServerCheck.Present) {
            if (check == MediaServerCheck.Gone) {
                applyGone(snapshot)
            } else if (check is MediaServerCheck.Unknown) {
                mediaViewer = mediaViewer.copy(exportBusy = false, notice = MediaViewerNotice.MediaUnknown)
            } else if (check == MediaServerCheck.AuthRevoked) {
                mediaViewer = mediaViewer.copy(exportBusy = false, notice = MediaViewerNotice.MediaUnknown)
            }
            return@launch
        }
        try {
            val bytes = exportOriginal(snapshot)
            if (!viewerSessionStillActive(sessionNumber, sessionEpoch, chatId, generation)) return@launch
            if (bytes == null) {
                mediaViewer = mediaViewer.copy(exportBusy = false, notice = MediaViewerNotice.DownloadFailed)
                return@launch
            }
            val notice = dispatchExportAction(kind, snapshot, bytes, authForCheck)
            if (viewerSessionStillActive(sessionNumber, sessionEpoch, chatId, generation)) {
                mediaViewer = mediaViewer.copy(exportBusy = false, notice = notice)
            }
        } catch (e: Exception) {
            if (viewerSessionStillActive(sessionNumber, sessionEpoch, chatId, generation)) {
                mediaViewer = mediaViewer.copy(exportBusy = false, notice = MediaViewerNotice.DownloadFailed)
            }
        }
    }
}

internal fun DesktopChatState.viewerServerChecker(): (AuthConfig, ChatMessage) -> MediaServerCheck =
    mediaServerChecker ?: { config, message -> checkMediaOnServer(config, message) }

/** Server check on the IO dispatcher; missing auth or any failure reports Unknown. */
internal suspend fun runViewerServerCheck(
    checker: (AuthConfig, ChatMessage) -> MediaServerCheck,
    config: AuthConfig?,
    snapshot: ChatMessage,
): MediaServerCheck {
    val live = config ?: return MediaServerCheck.Unknown("no auth")
    return try {
        withContext(Dispatchers.IO) { checker(live, snapshot) }
    } catch (e: Exception) {
        MediaServerCheck.Unknown("io")
    }
}

/** Runs one export action on the original bytes. SaveAs suggests a file name;
 * Copy flattens alpha onto white before pasting; Print decodes and prints the
 * image. Returns a status notice (null = silent success). */
private suspend fun DesktopChatState.dispatchExportAction(
    kind: MediaExportKind,
    message: ChatMessage,
    bytes: ByteArray,
    config: AuthConfig?,
): MediaViewerNotice? {
    // With no selected chat, the folder part of the suggested name is empty.
    val chatFolderName = selectedChat?.displayTitle().orEmpty()
    val suggestedName = defaultExportFileName(
        chatName = chatFolderName,
        messageTimestamp = message.messageTimestamp,
        mimeType = message.media?.mimeType,
        headBytes = bytes,
    )
    return when (kind) {
        MediaExportKind.SaveAs -> {
            val sink = mediaSaveSink
            if (sink != null) {
                withContext(Dispatchers.IO) { sink(message, bytes, suggestedName) }
                null
            } else {
                when (
                    withContext(Dispatchers.IO) {
                        saveOriginalBytesToFileDialog(mediaViewerAwtWindow, suggestedName, bytes)
                    }
                ) {
                    // A cancelled save dialog is silent, like a successful one.
                    SaveOriginalResult.Saved, SaveOriginalResult.Cancelled -> null
                    SaveOriginalResult.Failed -> MediaViewerNotice.WriteFailed
                }
            }
        }
        MediaExportKind.Copy -> {
            val image = withContext(Dispatchers.Default) {
                decodeToAwtImage(bytes)?.let(::compositeOnWhite)
            } ?: return MediaViewerNotice.DecodeFailed
            val transferable = imageTransferable(image)
            val sink = mediaClipboardSink
            if (sink != null) {
                sink(transferable)
                null
            } else if (withContext(Dispatchers.IO) { copyImageToSystemClipboard(transferable) }) {
                null
            } else {
                MediaViewerNotice.DecodeFailed
            }
        }
        MediaExportKind.Print -> {
            val image = withContext(Dispatchers.Default) { decodeToAwtImage(bytes) }
                ?: return MediaViewerNotice.DecodeFailed
            val sink = mediaPrintSink
            if (sink != null) {
                sink(message, image)
                null
            } else {
                when (
                    withContext(Dispatchers.IO) {
                        printImageWithDialog(mediaViewerAwtWindow, image)
                    }
                ) {
                    PrintOriginalResult.Printed -> null
                    PrintOriginalResult.Cancelled -> MediaViewerNotice.PrintCancelled
                    PrintOriginalResult.Failed -> MediaViewerNotice.PrintFailed
                }
            }
        }
        MediaExportKind.OpenWithSystem -> {
            val live = config ?: return MediaViewerNotice.DownloadFailed
            // Any failure while opening, including an exception, ends as DownloadFailed.
            val opened = runCatching {
                withContext(Dispatchers.IO) {
                    com.belneto.whatsappcompanion.desktop.DesktopMediaOpener.open(live, message)
                }
            }.getOrDefault(false)
            if (opened) null else MediaViewerNotice.DownloadFailed
        }
    }
}

/** A Gone item: delete its local copies and drop it from the store. When it was
 * shown, move to its older (else newer, else last) neighbour, or close the viewer
 * when no media remains. */
internal fun DesktopChatState.applyGone(displayed: ChatMessage) {
    deleteDisplayedLocalCopies(displayed)
    val pruned = invalidateStoredMessage(mediaViewer.store, displayed.messageId)
    val remaining = conversationMediaMessages(pruned)
    val isStillCurrent = mediaViewer.current?.messageId == displayed.messageId
    // With no media left, the viewer closes instead of showing nothing.
    if (isStillCurrent && remaining.isEmpty()) {
        mediaViewer = mediaViewer.copy(store = pruned, exportBusy = false, notice = MediaViewerNotice.MediaGone)
        closeMediaViewer()
        return
    }
    val fallback = if (isStillCurrent) {
        val oldList = conversationMediaMessages(mediaViewer.store)
        val oldIndex = oldList.indexOfFirst { it.messageId == displayed.messageId }
        when {
            // The older neighbour is preferred. If it is not among the remaining media, the last
            // remaining item is used. Example: for [a, b, c], losing b shows a and losing c shows
            // b.
            oldIndex > 0 -> remaining.firstOrNull { it.messageId == oldList[oldIndex - 1].messageId }
                ?: remaining.last()
            // The oldest item (index 0) falls back to its newer neighbour. A one-item or unknown
            // position uses the last remaining item.
            oldIndex in 0 until oldList.lastIndex -> remaining.firstOrNull { it.messageId == oldList[oldIndex + 1].messageId }
                ?: remaining.last()
            else -> remaining.last()
        }
    } else {
        mediaViewer.current
    }
    mediaViewer = mediaViewer.copy(
        current = fallback,
        store = pruned,
        exportBusy = false,
        notice = MediaViewerNotice.MediaGone,
        zoomIsFit = true,
        zoom = 1f,
        panX = 0f,
        panY = 0f,
        rotation = 0,
    )
}

/** Positive delete/expiry invalidation: remove displayable copies of the item. */
private fun DesktopChatState.deleteDisplayedLocalCopies(displayed: ChatMessage) {
    val deleter = mediaLocalCopyDeleter
    if (deleter != null) {
        deleter(displayed)
    } else {
        com.belneto.whatsappcompanion.desktop.DesktopMediaStore.deleteLocalCopies(displayed)
    }
}

/** Local half of the export preconditions: live store file only — no other
 * local lookup, and no fetch. Type from `media.type`, then "attachment". */
private fun defaultLocalOriginal(message: ChatMessage): ByteArray? {
    // A missing or blank media type looks up the store file under "attachment".
    val type = message.media?.type.orEmpty().ifBlank { "attachment" }
    val file = com.belneto.whatsappcompanion.desktop.DesktopMediaStore.getLocalFile(message.messageId, type)
        ?: return null
    return file.readBytes()
}

/** Download and store the original once the local lookup has missed. */
private suspend fun DesktopChatState.defaultDownloadOriginal(message: ChatMessage): ByteArray? {
    val config = authConfig ?: return null
    val file = com.belneto.whatsappcompanion.desktop.DesktopMediaStore.fetchAndStore(config, message)
        ?: return null
    return file.readBytes()
}
