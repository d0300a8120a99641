/*
 * Opens an image editor on the media viewer's current message, keeps its edit history, and turns
 * the edited image into a chat send, a saved file or a clipboard copy. Opening records the
 * viewer's session number, epoch, chat id and generation, runs a server check, exports the
 * original bytes and decodes them on a background dispatcher. It re-checks that recorded context
 * after each suspension. Each editor gets an id from a process-wide counter. setEditor writes only
 * to the editor whose id is current, and discardEditor replaces the session with an empty state
 * that may carry a closing notice. Output runs set busy, check the server again and re-validate
 * the editor before acting.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.swing.JOptionPane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Process-wide counter. Each opened editor takes the next value, starting at 1, so liveEditor and
 * setEditor can tell an editor apart from one opened later.
 */
private val editorIdSequence = AtomicLong(0L)
/**
 * Count of trailing characters of the default export name (extension removed) that
 * splitExportFileName treats as the time part.
 */
private const val EXPORT_TIME_LENGTH = 15

/**
 * True only when the viewer is open, has a current message, has no editor session, and
 * editAvailable approves the message for the selected chat. It does not look at exportBusy or the
 * export gate, so mediaViewerOpenEditor can still refuse after this returns true.
 */
fun DesktopChatState.mediaViewerCanEdit(): Boolean {
    val viewer = mediaViewer
    val message = viewer.current ?: return false
    return viewer.open &&
        viewer.editor.session == null &&
        editAvailable(message, selectedChat)
}

fun DesktopChatState.mediaViewerOpenEditor() {
    if (!matchesViewerContext()) return
    val viewer = mediaViewer
    if (!viewer.open || viewer.exportBusy || viewer.editor.session != null) return
    val message = viewer.current ?: return
    if (!editAvailable(message, selectedChat)) return
    val stored = viewer.store.byId[message.messageId]?.message
    if (mediaExportGate(message, stored) is MediaExportGate.Reject) return

    // The context is captured before launching so the coroutine can tell whether the viewer was
    // closed, reopened or moved to another chat while it suspended.
    val session = viewer.sessionNumber
    val epoch = viewer.openedEpoch
    val chatId = viewer.openedChatId
    val generation = viewer.openedGeneration
    val snapshot = message
    val checker = viewerServerChecker()
    val config = authConfig
    // exportBusy makes a second open request return early at the guard above while this one runs.
    // The editor is reset to an empty state, which also drops any earlier closed notice.
    mediaViewer = viewer.copy(
        exportBusy = true,
        notice = null,
        editor = MediaImageEditorState()
    )
    scope.launch {
        val check = runViewerServerCheck(checker, config, snapshot)
        // This also fails if the current message changed or an editor session appeared meanwhile.
        // dropBusyForOpen then clears busy only if the same viewer session is still open.
        if (!stillValidForOpen(session, epoch, chatId, generation, snapshot)) {
            dropBusyForOpen(session)
            return@launch
        }
        when (check) {
            MediaServerCheck.Present -> Unit
            MediaServerCheck.Gone -> {
                applyGone(snapshot)
                return@launch
            }
            is MediaServerCheck.Unknown, MediaServerCheck.AuthRevoked -> {
                mediaViewer = mediaViewer.copy(
                    exportBusy = false,
                    notice = MediaViewerNotice.MediaUnknown
                )
                return@launch
            }
        }
        // CancellationException is rethrown so coroutine cancellation still propagates. Any other
        // export failure becomes null and is reported as DownloadFailed.
        val bytes = try {
            exportOriginal(snapshot)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            null
        }
        if (!stillValidForOpen(session, epoch, chatId, generation, snapshot)) {
            dropBusyForOpen(session)
            return@launch
        }
        if (bytes == null) {
            mediaViewer = mediaViewer.copy(
                exportBusy = false,
                editor = MediaImageEditorState(closedNotice = MediaEditorNotice.DownloadFailed)
            )
            return@launch
        }
        // A null result from decoding is reported below as DecodeFailed.
        val base = withContext(Dispatchers.Default) {
            decodeEditorBase(bytes)
        }
        if (!stillValidForOpen(session, epoch, chatId, generation, snapshot)) {
            dropBusyForOpen(session)
            return@launch
        }
        if (base == null) {
            mediaViewer = mediaViewer.copy(
                exportBusy = false,
                editor = MediaImageEditorState(closedNotice = MediaEditorNotice.DecodeFailed)
            )
            return@launch
        }
        // The stored context is what editorContextStillValid later compares against the viewer.
        mediaViewer = mediaViewer.copy(
            exportBusy = false,
            editor = MediaImageEditorState(
                session = MediaImageEditorUi(
                    editorId = editorIdSequence.incrementAndGet(),
                    viewerSession = session,
                    chatId = chatId,
                    epoch = epoch,
                    generation = generation,
                    message = snapshot,
                    base = base
                )
            )
        )
    }
}

/**
 * Edits are ignored while an output is running, so the history cannot change under a render. Any
 * pending notice is cleared.
 */
fun DesktopChatState.mediaEditorApply(op: EditOp) {
    val editor = mediaViewer.editor.session ?: return
    if (editor.busy) return
    setEditor(editor.copy(history = editor.history.add(op), notice = null))
}

fun DesktopChatState.mediaEditorUndo() {
    val editor = mediaViewer.editor.session ?: return
    // Does nothing when there is no step to undo, so the notice is kept in that case.
    if (editor.busy || !editor.history.canUndo) return
    setEditor(editor.copy(history = editor.history.undo(), notice = null))
}

fun DesktopChatState.mediaEditorRedo() {
    val editor = mediaViewer.editor.session ?: return
    // Does nothing when there is no undone step to reapply.
    if (editor.busy || !editor.history.canRedo) return
    setEditor(editor.copy(history = editor.history.redo(), notice = null))
}

/**
 * Tries to leave the editor. A clean editor discards immediately; unsaved changes prompt
 * first, and declining keeps the editor open. Returns true once the editor is gone.
 */
fun DesktopChatState.mediaEditorRequestClose(): Boolean {
    // With no session the editor is already gone, so this counts as closed.
    val editor = mediaViewer.editor.session ?: return true
    if (editor.dirty) {
        // A mediaEditorConfirmDiscard hook, when set, replaces the Swing dialog.
        val confirm = mediaEditorConfirmDiscard ?: { defaultConfirmDiscard() }
        if (!confirm()) return false
    }
    discardEditor(null)
    return true
}

/**
 * The three output entry points differ only in the kind passed to runEditorOutput.
 */
fun DesktopChatState.mediaViewerSendEdited() = runEditorOutput(EditorOutputKind.Send)

fun DesktopChatState.mediaViewerSaveEdited() = runEditorOutput(EditorOutputKind.SaveAs)

fun DesktopChatState.mediaViewerCopyEdited() = runEditorOutput(EditorOutputKind.Copy)

private fun DesktopChatState.runEditorOutput(kind: EditorOutputKind) {
    val editor = mediaViewer.editor.session ?: return
    if (editor.busy) return
    // A stale viewer context closes the editor without a notice.
    if (!editorContextStillValid(editor)) {
        discardEditor(null)
        return
    }
    // Outputs are refused once the source message can no longer be exported.
    val stored = mediaViewer.store.byId[editor.message.messageId]?.message
    if (mediaExportGate(editor.message, stored) is MediaExportGate.Reject) {
        discardEditor(MediaEditorNotice.SourceGone)
        return
    }
    // Checker and config are read before launching. busy = true blocks edits, undo, redo and
    // further outputs until the run resets it or the editor closes.
    val checker = viewerServerChecker()
    val config = authConfig
    setEditor(editor.copy(busy = true, notice = null))
    scope.launch {
        // Fresh server check for every output.
        val recheck = runViewerServerCheck(checker, config, messageForEditorOutput(editor))
        val live = liveEditor(editor) ?: return@launch // editor left meanwhile
        if (!editorContextStillValid(live)) {
            discardEditor(null)
            return@launch
        }
        // Unknown and AuthRevoked keep the editor open with a CheckUnknown notice, so the user can
        // retry.
        when (recheck) {
            MediaServerCheck.Present -> Unit
            MediaServerCheck.Gone -> {
                applyGone(live.message)
                discardEditor(MediaEditorNotice.SourceGone)
                return@launch
            }
            is MediaServerCheck.Unknown, MediaServerCheck.AuthRevoked -> {
                setEditor(live.copy(busy = false, notice = MediaEditorNotice.CheckUnknown))
                return@launch
            }
        }
        // The output function handles its own success states. This block only turns exceptions
        // into a notice chosen by kind. A failed send is shown as DecodeFailed.
        try {
            when (kind) {
                EditorOutputKind.Send -> sendEditedOutput(live)
                EditorOutputKind.SaveAs -> saveEditedOutput(live)
                EditorOutputKind.Copy -> copyEditedOutput(live)
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown rather than turned into a failure notice.
            throw cause
        } catch (_: Exception) {
            // If the editor closed while the output ran, the failure is dropped silently.
            val stillLive = liveEditor(live) ?: return@launch
            setEditor(
                stillLive.copy(
                    busy = false,
                    notice = when (kind) {
                        EditorOutputKind.Send -> MediaEditorNotice.DecodeFailed
                        EditorOutputKind.SaveAs -> MediaEditorNotice.WriteFailed
                        EditorOutputKind.Copy -> MediaEditorNotice.CopyFailed
                    }
                )
            )
        }
    }
}

/**
 * Renders the op history onto the base image, then fits it under MAX_MEDIA_BYTES with the encoder
 * hook or encodeEditedAt. A null result means it could not fit and is reported as TooLargeToSend.
 */
private suspend fun DesktopChatState.sendEditedOutput(live: MediaImageEditorUi) {
    val rendered = withContext(Dispatchers.Default) {
        renderForOutput(live.base, live.history.ops)
    }
    val encoder = mediaEditorEncoder ?: ::encodeEditedAt
    val encoded = withContext(Dispatchers.Default) {
        fitEditedForSend(rendered, MAX_MEDIA_BYTES, encoder)
    }
    // Optional hook run before the output leaves the editor.
    mediaEditorBeforeOutput?.invoke()
    // Rendering and encoding suspend, so the editor is re-checked before acting.
    val current = editorReadyForOutput(live) ?: return
    if (encoded == null) {
        setEditor(current.copy(busy = false, notice = MediaEditorNotice.TooLargeToSend))
        return
    }
    // The selected chat must still be the one the editor was opened in, and auth config must
    // exist. Otherwise the editor closes.
    val chat = selectedChat
    val config = authConfig
    if (!editorContextStillValid(current) || chat == null || config == null || chat.chatId != current.chatId) {
        discardEditor(null)
        return
    }
    // A block reason is shown as the global status. The editor stays open with busy cleared.
    desktopSendBlockReason(chat)?.let {
        status = it
        setEditor(current.copy(busy = false))
        return
    }
    // Retry-dedup key kept on the editor: resending the same edit state reuses it;
    // a blank key or changed ops get a fresh one.
    val ops = current.history.ops
    val previousKey = current.sendKey
    // Ops are compared with ==. First send: the key is null, so a new UUID is made. After Failed,
    // the key and ops are kept, so a retry with unchanged ops reuses that UUID. An edit made after
    // the failure changes ops, so a new UUID is made.
    val sendKey = if (!previousKey.isNullOrBlank() && current.sendKeyOps == ops) {
        previousKey
    } else {
        UUID.randomUUID().toString()
    }
    val keyed = current.copy(sendKey = sendKey, sendKeyOps = ops)
    setEditor(keyed)
    // The sent file name uses the current time, unlike Save As, which uses the message time.
    val picked = PickedMedia(
        messageType = "image",
        base64 = Base64.getEncoder().encodeToString(encoded.bytes),
        mimeType = encoded.mimeType,
        fileName = editedSendFileName(chatName = chat.displayTitle(), timestampIso = Instant.now().toString(), encoded = encoded)
    )
    // The callback looks the editor up again by id, because it can run after the editor was closed
    // or replaced.
    sendMediaFlow(picked, chat, config, false, sendKey) { outcome ->
        val stillLive = liveEditor(keyed) ?: return@sendMediaFlow
        when (outcome) {
            DesktopMediaSendOutcome.Sent -> discardEditor(null)
            DesktopMediaSendOutcome.Failed -> // Same ops keep the same key, so a retry resends idempotently.
                setEditor(stillLive.copy(busy = false, notice = MediaEditorNotice.SendFailed))
            DesktopMediaSendOutcome.ServerRejected -> // Drop the key so the next send mints a fresh one.
                setEditor(
                    stillLive.copy(
                        busy = false,
                        notice = MediaEditorNotice.SendFailed,
                        sendKey = null,
                        sendKeyOps = null
                    )
                )
            DesktopMediaSendOutcome.Abandoned -> discardEditor(null)
        }
    }
}

/**
 * Encodes once at EDITED_JPEG_QUALITY with no size fitting, unlike send.
 */
private suspend fun DesktopChatState.saveEditedOutput(live: MediaImageEditorUi) {
    val rendered = withContext(Dispatchers.Default) {
        renderForOutput(live.base, live.history.ops)
    }
    val encoder = mediaEditorEncoder ?: ::encodeEditedAt
    val encoded = withContext(Dispatchers.Default) { encoder(rendered, EDITED_JPEG_QUALITY) }
    // Optional hook run before the output leaves the editor.
    mediaEditorBeforeOutput?.invoke()
    val current = editorReadyForOutput(live) ?: return
    val name = editedSaveFileName(
        chatName = selectedChat?.displayTitle().orEmpty(),
        messageTimestamp = current.message.messageTimestamp,
        encoded = encoded
    )
    // A save-sink hook replaces both the file chooser and the write, and skips the second server
    // check below.
    mediaSaveSink?.let { sink ->
        withContext(Dispatchers.IO) { sink(current.message, encoded.bytes, name) }
        val stillLive = liveEditor(current) ?: return
        // savedOps records the ops that were written.
        setEditor(stillLive.copy(busy = false, savedOps = current.history.ops, notice = MediaEditorNotice.Saved))
        return
    }
    // A null file means the chooser was cancelled. The editor then stays as it was, with only busy
    // cleared.
    val file = withContext(Dispatchers.IO) { chooseOriginalSaveFile(mediaEditorAwtWindow, name) }
    if (file == null) {
        val stillLive = liveEditor(current) ?: return
        setEditor(stillLive.copy(busy = false))
        return
    }
    // The chooser can stay open for any length of time, so context, export gate and server
    // presence are all checked again before writing.
    val beforeWrite = editorReadyForOutput(current) ?: return
    val externalRecheck = runViewerServerCheck(
        viewerServerChecker(), authConfig, messageForEditorOutput(beforeWrite)
    )
    val readyAfterRecheck = editorReadyForOutput(beforeWrite) ?: return
    when (externalRecheck) {
        MediaServerCheck.Present -> Unit
        MediaServerCheck.Gone -> {
            applyGone(readyAfterRecheck.message)
            discardEditor(MediaEditorNotice.SourceGone)
            return
        }
        is MediaServerCheck.Unknown, MediaServerCheck.AuthRevoked -> {
            setEditor(readyAfterRecheck.copy(busy = false, notice = MediaEditorNotice.CheckUnknown))
            return
        }
    }
    // A write failure becomes a WriteFailed notice instead of propagating to runEditorOutput.
    val notice = try {
        withContext(Dispatchers.IO) { file.writeBytes(encoded.bytes) }
        MediaEditorNotice.Saved
    } catch (_: Exception) {
        MediaEditorNotice.WriteFailed
    }
    val stillLive = liveEditor(readyAfterRecheck) ?: return
    // On success savedOps records the ops that were written; otherwise it is left as it was.
    setEditor(stillLive.copy(
        busy = false,
        notice = notice,
        savedOps = if (notice == MediaEditorNotice.Saved) readyAfterRecheck.history.ops else stillLive.savedOps
    ))
}

/**
 * Flattens the rendered image onto white before building the clipboard transferable.
 */
private suspend fun DesktopChatState.copyEditedOutput(live: MediaImageEditorUi) {
    val image = withContext(Dispatchers.Default) {
        compositeOnWhite(renderForOutput(live.base, live.history.ops))
    }
    val transferable = imageTransferable(image)
    // Optional hook run before the output leaves the editor.
    mediaEditorBeforeOutput?.invoke()
    editorReadyForOutput(live) ?: return
    // A clipboard-sink hook counts as success. Otherwise the Boolean result of
    // copyImageToSystemClipboard decides between Copied and CopyFailed.
    val copied = mediaClipboardSink?.let {
        it(transferable)
        true
    } ?: withContext(Dispatchers.IO) { copyImageToSystemClipboard(transferable) }
    val stillLive = liveEditor(live) ?: return
    setEditor(stillLive.copy(
        busy = false,
        notice = if (copied) MediaEditorNotice.Copied else MediaEditorNotice.CopyFailed
    ))
}

/**
 * File name for the edited image sent back to the chat: the default export stem and
 * timestamp joined by `-edited-`.
 */
internal fun editedSendFileName(chatName: String, timestampIso: String, encoded: EncodedImage): String {
    // Example: if the base name is 22 characters, the stem is its first 6, one separator character
    // is dropped, and the last 15 are the time. The result is stem + "-edited-" + time + "." +
    // extension.
    val (slug, time) = splitExportFileName(chatName, timestampIso, encoded)
    return "$slug-edited-$time.${encoded.fileExtension}"
}

/**
 * Save As name: the default `{chat}-{time}` plus an `-edited` suffix. The timestamp is the
 * source message's time, not the edit time.
 */
internal fun editedSaveFileName(chatName: String, messageTimestamp: String, encoded: EncodedImage): String {
    val (slug, time) = splitExportFileName(chatName, messageTimestamp, encoded)
    return "$slug-$time-edited.${encoded.fileExtension}"
}

/**
 * Splits the default export name (without extension) into the chat stem and its trailing
 * timestamp; names too short to split fall back to a "chat" stem.
 */
private fun splitExportFileName(chatName: String, timestampIso: String, encoded: EncodedImage): Pair<String, String> {
    // Only the text after the last dot is removed, so dots inside the chat stem survive.
    val base = defaultExportFileName(chatName, timestampIso, encoded.mimeType, encoded.bytes)
        .substringBeforeLast('.')
    // At 16 characters or fewer there is no room for a stem, separator and 15-character time. A
    // 10-character base, for example, becomes stem "chat" with the whole base as its time part.
    return if (base.length <= 1 + EXPORT_TIME_LENGTH) {
        "chat" to base
    } else {
        // Drops the time and the one separator character before it from the stem.
        base.dropLast(1 + EXPORT_TIME_LENGTH) to base.takeLast(EXPORT_TIME_LENGTH)
    }
}

/** Whether the viewer session the editor was opened in is still active. */
private fun DesktopChatState.editorContextStillValid(editor: MediaImageEditorUi): Boolean =
    viewerSessionStillActive(editor.viewerSession, editor.epoch, editor.chatId, editor.generation)

/** The message the editor was opened from. */
private fun DesktopChatState.messageForEditorOutput(editor: MediaImageEditorUi): ChatMessage = editor.message

/** Valid context + still servable + not discarded by something that ran meanwhile. */
private fun DesktopChatState.editorReadyForOutput(live: MediaImageEditorUi): MediaImageEditorUi? {
    // Each failure closes the editor: a stale context closes it without a notice, a rejected
    // export gate closes it with SourceGone. A null result tells the caller to stop.
    val current = liveEditor(live) ?: return null
    if (!editorContextStillValid(current)) {
        discardEditor(null)
        return null
    }
    val stored = mediaViewer.store.byId[current.message.messageId]?.message
    if (mediaExportGate(current.message, stored) is MediaExportGate.Reject) {
        discardEditor(MediaEditorNotice.SourceGone)
        return null
    }
    return current
}

/** The live editor for `live.editorId`, or null when the editor was discarded meanwhile. */
private fun DesktopChatState.liveEditor(live: MediaImageEditorUi): MediaImageEditorUi? =
    mediaViewer.editor.session?.takeIf { it.editorId == live.editorId }

private fun DesktopChatState.setEditor(editor: MediaImageEditorUi) {
    // Writes for an absent or different editor id are dropped, so late coroutines cannot reopen a
    // closed editor. Writing also clears any closedNotice.
    if (mediaViewer.editor.session?.editorId != editor.editorId) return // never resurrect
    mediaViewer = mediaViewer.copy(editor = MediaImageEditorState(session = editor))
}

private fun DesktopChatState.discardEditor(notice: MediaEditorNotice?) {
    // The AWT window reference is cleared along with the session, so later dialogs are not
    // parented to a closed editor.
    mediaEditorAwtWindow = null
    mediaViewer = mediaViewer.copy(
        editor = MediaImageEditorState(closedNotice = notice)
    )
}

/** Default confirm-discard dialog, parented to the editor's AWT window. */
private fun DesktopChatState.defaultConfirmDiscard(): Boolean {
    // The UI language may be null when there are no account preferences. The dialog then uses
    // whatever desktopImageEditorStrings returns for null.
    val strings = desktopImageEditorStrings(accountPreferences?.uiLanguage)
    return JOptionPane.showConfirmDialog(
        mediaEditorAwtWindow,
        strings.discardQuestion,
        strings.discardTitle,
        JOptionPane.YES_NO_OPTION
    ) == JOptionPane.YES_OPTION
}

/**
 * Besides the viewer session check, this requires the same current message and no editor session.
 * Another open or a change of image therefore invalidates this run.
 */
private fun DesktopChatState.stillValidForOpen(
    capturedSession: Int,
    capturedEpoch: Int,
    capturedChatId: String?,
    capturedGeneration: Int,
    snapshot: ChatMessage
): Boolean = viewerSessionStillActive(
    capturedSession,
    capturedEpoch,
    capturedChatId,
    capturedGeneration
) &&
    mediaViewer.current?.messageId == snapshot.messageId &&
    mediaViewer.editor.session == null

private fun DesktopChatState.dropBusyForOpen(capturedSession: Int) {
    // Does nothing if a different viewer session is now active or the viewer is closed, so a newer
    // session's busy flag is left alone.
    if (capturedSession != mediaViewer.sessionNumber || !mediaViewer.open) return
    mediaViewer = mediaViewer.copy(exportBusy = false)
}
