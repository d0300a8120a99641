package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.ForwardHttpOutcome
import com.belneto.whatsappcompanion.ForwardPostBody
import com.belneto.whatsappcompanion.postForward
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Six seconds.
 */
const val IMAGE_TOOLS_NOTICE_MS = 6_000L

/** Image-tools state of the current viewer session; a fresh state when the stored one belongs to an older session. */
private fun MediaViewerUi.liveImageTools(): MediaViewerImageToolsState =
    if (imageTools.session == sessionNumber) imageTools else MediaViewerImageToolsState(sessionNumber)

val MediaViewerUi.overlay: OverlayUiModel
    get() {
        val messageId = current?.messageId ?: return OverlayUiModel()
        val imageTools = liveImageTools()
        if (!open || showGrid || imageTools.overlayFor != messageId) {
            return OverlayUiModel()
        }
        val result = imageTools.cache[messageId]
        if (result == null) {
            val loading = imageTools.inFlight.contains(messageId)
            return OverlayUiModel(visible = true, loading = loading)
        }
        return OverlayUiModel(
            visible = true,
            empty = result.isEmpty(),
            items = result.map { OverlayLabel(it.translated, it.box) },
        )
    }

val MediaViewerUi.extractPanel: ExtractPanelUiModel
    get() {
        val messageId = current?.messageId ?: return ExtractPanelUiModel()
        val imageTools = liveImageTools()
        if (!open || showGrid || imageTools.panelFor != messageId) {
            return ExtractPanelUiModel()
        }
        val result = imageTools.cache[messageId]
        if (result == null) {
            val loading = imageTools.inFlight.contains(messageId)
            return ExtractPanelUiModel(visible = true, loading = loading)
        }
        // Panel lines follow reading order, while overlay labels keep the order of the cached
        // blocks.
        val ordered = readingOrder(result)
        return ExtractPanelUiModel(
            visible = true,
            empty = result.isEmpty(),
            lines = ordered.map { it.original },
        )
    }

val MediaViewerUi.imageToolsError: OverlayError?
    get() {
        val imageTools = liveImageTools()
        val messageId = current?.messageId ?: return null
        // An error is reported only for the item currently shown.
        return if (open && imageTools.errorFor == messageId) imageTools.error else null
    }

val MediaViewerUi.forwardPicker: ForwardPickerState?
    get() = if (open) liveImageTools().forward else null

val MediaViewerUi.copyAllResult: Boolean?
    get() {
        val imageTools = liveImageTools()
        val messageId = current?.messageId ?: return null
        return if (open && imageTools.copyResultFor == messageId) imageTools.copyResult else null
    }

fun imageToolsTakesViewerKey(ui: MediaViewerUi, action: MediaViewerKeyAction?): Boolean {
    if (action == null || !ui.open) return false
    val imageTools = ui.liveImageTools()
    // Viewer keys are taken only while the picker is open or the panel has focus; otherwise they
    // keep their viewer meaning.
    if (imageTools.forward == null && !imageTools.panelFocused) return false
    return action == MediaViewerKeyAction.StepOlder ||
        action == MediaViewerKeyAction.StepNewer ||
        action == MediaViewerKeyAction.Close ||
        action == MediaViewerKeyAction.Copy
}

fun DesktopChatState.mediaViewerImageToolsPanelFocus(focused: Boolean) {
    val ui = mediaViewer
    val imageTools = ui.liveImageTools()
    // An unchanged focus causes no state write.
    if (imageTools.panelFocused == focused) return
    mediaViewer = ui.copy(
        imageTools = imageTools.copy(panelFocused = focused),
    )
}

val DesktopChatState.forwardCandidates: List<ChatSummary>
    get() {
        // Without an open picker there are no candidates.
        val picker = mediaViewer.forwardPicker ?: return emptyList()
        return filterForwardCandidates(
            forwardTargetCandidates(chats, picker.sourceChatId),
            picker.query,
        )
    }

fun overlayPlacements(
    ui: MediaViewerUi,
    decodedW: Int,
    decodedH: Int,
    density: Float,
): List<PlacedOverlayLabel> {
    val overlay = ui.overlay
    if (!overlay.visible || overlay.items.isEmpty()) return emptyList()
    // Nothing is placed until both the decoded image and the canvas have a positive size.
    if (decodedW <= 0 || decodedH <= 0 || ui.canvasW <= 0f || ui.canvasH <= 0f) return emptyList()
    val transform = mediaDisplayTransform(
        ui,
        decodedW,
        decodedH,
        ui.canvasW,
        ui.canvasH,
        density,
    )
    return overlay.items.map { label ->
        PlacedOverlayLabel(
            label.text,
            blockRectOnCanvas(label.box, decodedW, decodedH, transform),
        )
    }
}

fun DesktopChatState.mediaViewerTranslate(
    request: (suspend (AuthConfig, String, String) -> ImageOverlayResult)? = null,
) {
    val ui = mediaViewer
    val messageId = ui.current?.messageId ?: return
    val imageTools = ui.liveImageTools()
    // A second call on the same item only hides the overlay; the cached blocks stay and the
    // permission is not checked again.
    if (imageTools.overlayFor == messageId) {
        mediaViewer = ui.copy(imageTools = imageTools.copy(overlayFor = null))
        return
    }
    // The permission is checked only when the overlay is being turned on.
    if (!imageToolActionAllowed(ImageToolAction.Translate)) return
    mediaViewer = ui.copy(
        imageTools = imageTools.copy(
            overlayFor = messageId,
            error = null,
            errorFor = null,
        ),
    )
    ensureOverlayResult(request)
}

fun DesktopChatState.mediaViewerExtractText(
    request: (suspend (AuthConfig, String, String) -> ImageOverlayResult)? = null,
) {
    val ui = mediaViewer
    val messageId = ui.current?.messageId ?: return
    if (!imageToolActionAllowed(ImageToolAction.ExtractText)) return
    val imageTools = ui.liveImageTools()
    mediaViewer = ui.copy(
        imageTools = imageTools.copy(
            panelFor = messageId,
            error = null,
            errorFor = null,
        ),
    )
    ensureOverlayResult(request)
}

fun DesktopChatState.mediaViewerDismissImageToolsError(messageId: String) {
    val ui = mediaViewer
    val imageTools = ui.liveImageTools()
    // A dismiss aimed at another message leaves the current error in place.
    if (imageTools.errorFor != messageId) return
    mediaViewer = ui.copy(
        imageTools = imageTools.copy(error = null, errorFor = null),
    )
}

fun DesktopChatState.mediaViewerCloseExtractPanel() {
    val ui = mediaViewer
    mediaViewer = ui.copy(
        imageTools = ui.liveImageTools().copy(panelFor = null),
    )
}

/** On item change, drop only the UI that is bound to another message. */
fun DesktopChatState.mediaViewerImageToolsItemShown(messageId: String?) {
    val ui = mediaViewer
    val imageTools = ui.liveImageTools()
    // A retained forward picker belongs to the source it was opened on. Navigating
    // away drops it together with its received outcome, unless a send is in flight,
    // whose result then lands on the live viewer.
    val forwardStale = imageTools.forward != null &&
        imageTools.forward.sourceMessageId != messageId &&
        !imageTools.forward.sending
    // Nothing is bound to any message, so there is nothing to drop and no state write is needed.
    if (imageTools.overlayFor == null &&
        imageTools.panelFor == null &&
        imageTools.errorFor == null &&
        imageTools.copyResultFor == null &&
        !forwardStale
    ) return
    // When overlay and panel both belong to the shown item and the picker stays, the state is left
    // untouched.
    if (imageTools.overlayFor == messageId &&
        imageTools.panelFor == messageId &&
        !forwardStale
    ) return
    // Cache and in-flight set survive navigation, so returning to an item renders at once and
    // starts no duplicate load.
    mediaViewer = ui.copy(
        imageTools = MediaViewerImageToolsState(
            session = imageTools.session,
            cache = imageTools.cache,
            inFlight = imageTools.inFlight,
            overlayFor = imageTools.overlayFor.takeIf { it == messageId },
            panelFor = imageTools.panelFor.takeIf { it == messageId },
            error = imageTools.error.takeIf { imageTools.errorFor == messageId },
            errorFor = imageTools.errorFor.takeIf { imageTools.errorFor == messageId },
            forward = if (forwardStale) null else imageTools.forward,
            panelFocused = imageTools.panelFocused,
            copyResult = imageTools.copyResult.takeIf { imageTools.copyResultFor == messageId },
            copyResultFor = imageTools.copyResultFor.takeIf { imageTools.copyResultFor == messageId },
        ),
    )
}

/** Copy the extract panel's lines in reading order as newline-separated text and record the
 *  result for the item it was invoked on. A clipboard failure is recorded as no success. */
fun DesktopChatState.mediaViewerCopyAllExtracted(
    clipboardTextWriter: (String) -> Boolean = ::writeTextToSystemClipboard,
): Boolean {
    val ui = mediaViewer
    val panel = ui.extractPanel
    val messageId = ui.current?.messageId ?: return false
    // Without visible lines nothing is copied and no result is recorded.
    if (!panel.visible || panel.lines.isEmpty()) return false
    // Lines ["a", "b"] are written as "a\nb".
    val ok = clipboardTextWriter(panel.lines.joinToString("\n"))
    // The state is read again after the clipboard writer runs, so a change made meanwhile is not
    // overwritten.
    val live = mediaViewer
    mediaViewer = live.copy(
        imageTools = live.liveImageTools().copy(copyResult = ok, copyResultFor = messageId),
    )
    return ok
}

/** Writes text to the system clipboard; false when the clipboard cannot be written. */
fun writeTextToSystemClipboard(text: String): Boolean = try {
    Toolkit.getDefaultToolkit().systemClipboard
        .setContents(StringSelection(text), null)
    true
} catch (e: Exception) {
    false
}

/** The message on screen: the viewer store's copy first, else the open chat's message list. */
fun DesktopChatState.messageOnScreen(): ChatMessage? {
    val ui = mediaViewer
    if (!ui.open) return null
    val messageId = ui.current?.messageId ?: return null
    val fromStore = ui.store.byId[messageId]?.message
    if (fromStore != null) return fromStore
    return messages.firstOrNull { it.messageId == messageId }
}

/** Image actions run only in the matching viewer context and only when offered for the current
 *  item; forwarding additionally requires the message on screen to offer it. */
private fun DesktopChatState.imageToolActionAllowed(action: ImageToolAction): Boolean {
    if (!matchesViewerContext()) return false
    val current = mediaViewer.current ?: return false
    if (action == ImageToolAction.Forward &&
        !viewerForwardOffered(messageOnScreen())
    ) return false
    // Capability comes from the viewer store's payload, falling back to the current item.
    val message = mediaViewer.store.byId[current.messageId]?.message
        ?: current
    return imageToolActionsFor(message, selectedChat).contains(action)
}

/** Loads the overlay blocks for the current item unless they are cached or already loading.
 *  Results are cached per message id and applied only while the viewer session is still active. */
private fun DesktopChatState.ensureOverlayResult(
    request: (suspend (AuthConfig, String, String) -> ImageOverlayResult)?,
) {
    val ui = mediaViewer
    val current = ui.current ?: return
    val messageId = current.messageId
    val imageTools = ui.liveImageTools()
    // A cached result, even an empty one, or a pending request suppresses a new request; failures
    // are never cached, so they can be retried.
    if (messageId in imageTools.cache || messageId in imageTools.inFlight) return
    val config = authConfig
    if (config == null) {
        mediaViewer = ui.copy(imageTools = imageTools.failed(messageId, OverlayError.Failed))
        return
    }
    // Capture the session, epoch, opened chat and generation so a late result can tell
    // whether the viewer it was started for is still active.
    val openedChat = ui.openedChatId ?: return
    val openEpoch = ui.openedEpoch
    val openGen = ui.openedGeneration
    // A blank chat id on the item falls back to the opened chat.
    val capturedChat = current.chatId.ifBlank { openedChat }
    val capturedSession = ui.sessionNumber
    // The id is marked in flight before the coroutine starts, so a second call made before the
    // result arrives returns at the check above.
    mediaViewer = ui.copy(
        imageTools = imageTools.copy(inFlight = imageTools.inFlight + messageId),
    )
    val inferred: suspend (AuthConfig, String, String) -> ImageOverlayResult = request ?: { requestConfig, chatId, id ->
        withContext(Dispatchers.IO) { requestImageOverlay(requestConfig, chatId, id) }
    }
    scope.launch {
        val result = try {
            inferred(config, capturedChat, messageId)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: Exception) {
            ImageOverlayResult.Failure(OverlayError.Failed)
        }
        val live = mediaViewer
        val stillHere = viewerSessionStillActive(
            capturedSession, openEpoch, openedChat, openGen)
        val liveImageTools = live.liveImageTools()
        if (!stillHere) {
            // Stale session: drop only the loading flag.
            if (live.open && live.sessionNumber == capturedSession) {
                mediaViewer = live.copy(
                    imageTools = liveImageTools.copy(inFlight = liveImageTools.inFlight - messageId),
                )
            }
            return@launch
        }
        // A message that has left the viewer store gets no cache entry; only its loading flag is
        // removed.
        if (!live.store.byId.containsKey(messageId)) {
            mediaViewer = live.copy(
                imageTools = liveImageTools.copy(inFlight = liveImageTools.inFlight - messageId),
            )
            return@launch
        }
        val stillCurrent = live.current?.messageId == messageId
        mediaViewer = live.copy(
            imageTools = when (result) {
                // Cache the blocks even if the user navigated away, so reopening renders
                // instantly. Empty results are cached too.
                is ImageOverlayResult.Success -> liveImageTools.copy(
                    inFlight = liveImageTools.inFlight - messageId,
                    cache = liveImageTools.cache + (messageId to result.blocks),
                )
                is ImageOverlayResult.Failure -> if (stillCurrent) {
                    liveImageTools.failed(messageId, result.error)
                } else {
                    // A failure for an item no longer shown records no error and caches nothing,
                    // so returning to it starts a new request.
                    liveImageTools.copy(inFlight = liveImageTools.inFlight - messageId)
                }
            },
        )
    }
}

/**
 * The failing message loses its overlay and panel binding, so neither keeps showing an empty
 * loading view, and the error is bound to that message.
 */
private fun MediaViewerImageToolsState.failed(messageId: String, error: OverlayError) = copy(
    inFlight = inFlight - messageId,
    overlayFor = overlayFor.takeIf { it != messageId },
    panelFor = panelFor.takeIf { it != messageId },
    error = error,
    errorFor = messageId,
)

/** Open the forward picker for the message on screen, capturing its id as the source and the
 *  selected chat (else the message's own chat) as the history context. */
fun DesktopChatState.mediaViewerOpenForward() {
    if (!imageToolActionAllowed(ImageToolAction.Forward)) return
    val ui = mediaViewer
    val source = messageOnScreen() ?: return
    val opened = selectedChat
    // A blank id counts as absent; the context is null when neither chat has an id.
    val context = opened?.chatId?.takeIf(String::isNotBlank)
        ?: source.chatId.takeIf(String::isNotBlank)
    val imageTools = ui.liveImageTools()
    mediaViewer = ui.copy(
        imageTools = imageTools.copy(
            forward = ForwardPickerState(
                sourceMessageId = source.messageId,
                sourceChatId = ui.openedChatId,
                clientRequestId = UUID.randomUUID().toString(),
                historyContextChatId = context,
            ),
        ),
    )
}

fun DesktopChatState.mediaViewerCloseForward() {
    val ui = mediaViewer
    mediaViewer = ui.copy(
        imageTools = ui.liveImageTools().copy(forward = null),
    )
}

/** Toggle one destination chat in the picker's selection while nothing is sent yet. */
fun DesktopChatState.mediaViewerForwardToggle(chatId: String) {
    val ui = mediaViewer
    val imageTools = ui.liveImageTools()
    val picker = imageTools.forward ?: return
    // The selection is frozen while a send runs and once an outcome is shown.
    if (picker.sending || picker.outcome != null) return
    val next = toggleForwardSelection(picker.selected, chatId)
    mediaViewer = ui.copy(
        imageTools = imageTools.copy(
            forward = picker.copy(selected = next.selected, limitHit = next.limitHit),
        ),
    )
}

fun DesktopChatState.mediaViewerForwardQuery(query: String) {
    val ui = mediaViewer
    val imageTools = ui.liveImageTools()
    val picker = imageTools.forward ?: return
    mediaViewer = ui.copy(imageTools = imageTools.copy(forward = picker.copy(query = query)))
}

/** Send the picked forward to at most nine chats. When the source is no longer the current,
 *  forwardable message on screen, the picker closes instead. The result is applied only to the
 *  captured session. */
fun DesktopChatState.mediaViewerForward(
    send: (suspend (AuthConfig, ForwardPostBody) -> ForwardHttpOutcome)? = null,
) {
    val ui = mediaViewer
    val imageTools = ui.liveImageTools()
    val picker = imageTools.forward ?: return
    if (picker.sending || picker.selected.isEmpty() || picker.outcome != null) return
    // More than nine targets cannot be sent.
    if (picker.selected.size > FORWARD_MAX_TARGETS) return
    // When the viewer has moved off the source item, the picker closes instead of sending.
    if (!matchesViewerContext() || ui.current?.messageId != picker.sourceMessageId) {
        mediaViewer = ui.copy(imageTools = imageTools.copy(forward = null))
        return
    }
    val source = messageOnScreen()
    if (source == null || !viewerForwardOffered(source) || source.messageId != picker.sourceMessageId) {
        mediaViewer = ui.copy(imageTools = imageTools.copy(forward = null))
        return
    }
    // Without auth config the picker stays open and unchanged.
    val config = authConfig ?: return
    val capturedSession = ui.sessionNumber

    val body = viewerForwardPostBody(
        source,
        picker.historyContextChatId,
        picker.selected,
        picker.clientRequestId,
    )

    // Setting sending before the launch makes a second call return at the sending check until the
    // outcome arrives.
    mediaViewer = ui.copy(
        imageTools = imageTools.copy(forward = picker.copy(sending = true)),
    )
    val inferred: suspend (AuthConfig, ForwardPostBody) -> ForwardHttpOutcome = send ?: { cfg, forwardBody ->
        withContext(Dispatchers.IO) { postForward(cfg, forwardBody) }
    }
    scope.launch {
        val outcome = try {
            inferred(config, body)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: Exception) {
            // A thrown request becomes an outcome with status 0 instead of escaping the coroutine.
            ForwardHttpOutcome(0, emptyList(), "forward_failed")
        }
        val forwardOutcome = viewerForwardOutcome(outcome)
        val live = mediaViewer
        // A result for a closed viewer or another session is dropped; that session's state is
        // discarded by liveImageTools anyway.
        if (!live.open || live.sessionNumber != capturedSession) return@launch
        val liveImageTools = live.liveImageTools()
        val liveForward = liveImageTools.forward ?: return@launch
        // A picker that was reopened on another source does not receive this outcome.
        if (liveForward.sourceMessageId != picker.sourceMessageId) return@launch
        mediaViewer = live.copy(
            imageTools = liveImageTools.copy(
                forward = liveForward.copy(
                    sending = false,
                    outcome = forwardOutcome,
                ),
            ),
        )
    }
}

/** Retry after an outcome: clear the previous result and send again with the same request id. */
fun DesktopChatState.mediaViewerRetryForward(
    send: (suspend (AuthConfig, ForwardPostBody) -> ForwardHttpOutcome)? = null,
) {
    val ui = mediaViewer
    val imageTools = ui.liveImageTools()
    val picker = imageTools.forward ?: return
    if (picker.sending || picker.outcome == null) return
    // The outcome is cleared before sending again because mediaViewerForward refuses to send while
    // an outcome is present; the picker keeps its clientRequestId, so the retry carries the same
    // id as the first attempt.
    mediaViewer = ui.copy(
        imageTools = imageTools.copy(forward = picker.copy(sending = false, outcome = null)),
    )
    mediaViewerForward(send)
}
