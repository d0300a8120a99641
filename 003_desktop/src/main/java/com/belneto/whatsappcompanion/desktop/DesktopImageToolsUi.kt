/*
 * Builds the image-tools layer of the desktop media viewer: a context-menu list of tool actions,
 * plus a Compose layer that paints translated overlay labels, a status strip, an extracted-text
 * panel and a forward picker. Everything is read from DesktopChatState and its mediaViewer UI
 * model. Every button calls back into a mediaViewer*, loadMoreChats or similar method on that
 * state, so these composables keep no state of their own beyond their launched effects.
 * ImageToolsLayer draws nothing while the viewer is closed. It keys its effects on the current
 * message id, so moving to another item restarts them.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

// ---------------------------------------------------------------------------
// Menu items
// ---------------------------------------------------------------------------

/** Resolved image-tool menu items for the given message, as (label, action) pairs. */
fun imageToolsMenuItems(
    state: DesktopChatState,
    current: ChatMessage,
    chat: ChatSummary?,
    strings: DesktopImageToolsStrings,
): List<Pair<String, () -> Unit>> {
    // The on-screen message may be null. In that case the passed-in message decides which tools
    // apply, but the forward check below is still given the null value itself.
    val onScreen = state.messageOnScreen()
    val message = onScreen ?: current
    val actions = imageToolActionsFor(message, chat).toMutableSet()
    if (!viewerForwardOffered(onScreen)) actions -= ImageToolAction.Forward
    // An empty action set returns before the Ask AI check, so Ask AI is not offered for such a
    // message even if askAiAvailable would allow it.
    if (actions.isEmpty()) return emptyList()
    // Items are appended in a fixed order (extract text, translate, forward, Ask AI), whatever
    // order the action set iterates in.
    val out = mutableListOf<Pair<String, () -> Unit>>()
    if (ImageToolAction.ExtractText in actions) {
        out += strings.extractText to { state.mediaViewerExtractText() }
    }
    if (ImageToolAction.Translate in actions) {
        // Both labels are bound to the same mediaViewerTranslate call. While the overlay is
        // visible, the entry reads as the show-original text instead of translate.
        val label = if (state.mediaViewer.overlay.visible) strings.showOriginal else strings.translate
        out += label to { state.mediaViewerTranslate() }
    }
    if (ImageToolAction.Forward in actions) {
        out += strings.forward to { state.mediaViewerOpenForward() }
    }
    // Ask AI is judged on the stored copy of the passed-in message, looked up by its id, not on
    // the on-screen message. It falls back to the passed-in message when the store has no entry.
    val stored = state.mediaViewer.store.byId[current.messageId]?.message ?: current
    if (askAiAvailable(stored, chat)) {
        // The language is null when there are no account preferences, and that null is passed on
        // to desktopAskAiStrings as is.
        out += desktopAskAiStrings(state.accountPreferences?.uiLanguage).askAi to { state.mediaViewerAskAi() }
    }
    return out
}

// ---------------------------------------------------------------------------
// The layer composable
// ---------------------------------------------------------------------------

/** Renders the overlay, loading/status surfaces, panel, and the forward picker. */
@Composable
fun ImageToolsLayer(state: DesktopChatState, density: Float) {
    val ui = state.mediaViewer
    // This return comes before any LaunchedEffect. Closing the viewer therefore drops the effects
    // from composition and cancels a pending error dismissal.
    if (!ui.open) return
    val strings = desktopImageToolsStrings(state.accountPreferences?.uiLanguage)
    val current = ui.current
    val currentId = current?.messageId
    // Records the currently shown item whenever it changes.
    LaunchedEffect(currentId) { state.mediaViewerImageToolsItemShown(currentId) }
    // Error feedback auto-hides after six seconds.
    val errorNow = ui.imageToolsError
    // Keyed on both the id and the error value. If the user moves to another item, or a new error
    // replaces the old one before the delay ends, the running coroutine is cancelled. The dismiss
    // for the old id then never fires, and the countdown starts over.
    LaunchedEffect(currentId, errorNow) {
        if (errorNow != null && currentId != null) {
            delay(IMAGE_TOOLS_NOTICE_MS)
            state.mediaViewerDismissImageToolsError(currentId)
        }
    }
    // With no decoded entry, the width and height reach overlayPlacements as 0.
    val decoded = currentId?.let { state.mediaViewerDecodeCache[it] }
    // Children are drawn in order, so the forward picker sits above the panel, the panel above the
    // status, and the status above the labels.
    Box(Modifier.fillMaxSize()) {
        // Overlay labels painted over the image.
        OverlayLabels(overlayPlacements(ui, decoded?.width ?: 0, decoded?.height ?: 0, density))

        // Loading / status surface.
        ImageToolsStatus(ui, strings, modifier = Modifier.align(Alignment.TopCenter))

        // Extracted-text panel.
        val panel = ui.extractPanel
        if (panel.visible) {
            ExtractPanel(
                state = state,
                panel = panel,
                strings = strings,
                modifier = Modifier.align(Alignment.CenterEnd),
            )
        }

        // Resumable forward picker.
        ui.forwardPicker?.let { picker ->
            ForwardPicker(
                state = state,
                picker = picker,
                strings = strings,
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Overlay labels
// ---------------------------------------------------------------------------

/** A translated label painted over its region of the image. */
@Composable
private fun OverlayLabels(placed: List<PlacedOverlayLabel>) {
    // An empty list emits no Box at all, so the overlay test tag is then absent.
    if (placed.isEmpty()) return
    val density = LocalDensity.current
    // Clip to the layer's bounds so labels never paint outside it.
    Box(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .testTag("image-tools-overlay"),
    ) {
        placed.forEach { label ->
            val rect = label.rect
            // Font size is 0.6 × the placed label height, kept between 8 and 28 dp in pixels.
            val sizePx = (rect.height * 0.6f)
                .coerceIn(8f * density.density, 28f * density.density)
            val fontSize = with(density) { sizePx.toSp() }
            Box(
                Modifier
                    .offset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }
                    .size(
                        width = with(density) { rect.width.coerceAtLeast(1f).toDp() },
                        height = with(density) { rect.height.coerceAtLeast(1f).toDp() },
                    )
                    // The background shows the label's own bounds whether or not text fits.
                    .background(Color.Black.copy(alpha = 0.62f)),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The text clips to the box when it does not fit.
                Text(
                    text = label.text,
                    modifier = Modifier
                        .padding(horizontal = 2.dp)
                        .testTag("image-tools-overlay-label"),
                    color = Color.White,
                    fontSize = fontSize,
                    lineHeight = fontSize,
                    overflow = TextOverflow.Clip,
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Loading / status surfaces: recognizing / empty / failure
// ---------------------------------------------------------------------------

@Composable
private fun ImageToolsStatus(
    ui: MediaViewerUi,
    strings: DesktopImageToolsStrings,
    modifier: Modifier,
) {
    val overlay = ui.overlay
    val panel = ui.extractPanel
    val error = ui.imageToolsError
    val copied = ui.copyAllResult
    // Checks run in priority order. An error hides loading, loading hides the empty notice, and
    // that notice hides the copy result. For example, with both an error and loading set, only the
    // error text shows. A null copy result shows nothing.
    val text = when {
        error != null -> overlayErrorText(error, strings) // failure surface
        overlay.loading || panel.loading -> strings.recognizing // loading surface
        overlay.visible && overlay.empty -> strings.noText // empty-result surface
        copied == true -> strings.copied
        copied == false -> strings.copyFailed
        else -> null // nothing to show
    } ?: return
    Surface(
        modifier = modifier.padding(8.dp).testTag("image-tools-status"),
        color = Color.Black.copy(alpha = 0.7f),
    ) {
        Text(
            text = text,
            color = Color.White,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}

// ---------------------------------------------------------------------------
// Extracted-text panel
// ---------------------------------------------------------------------------

@Composable
private fun ExtractPanel(
    state: DesktopChatState,
    panel: ExtractPanelUiModel,
    strings: DesktopImageToolsStrings,
    modifier: Modifier,
) {
    // Every focus change inside the panel reports whether any of it holds focus, through
    // mediaViewerImageToolsPanelFocus.
    Surface(
        modifier = modifier
            .width(300.dp)
            .fillMaxHeight()
            .onFocusChanged { state.mediaViewerImageToolsPanelFocus(it.hasFocus) }
            .testTag("image-tools-extract-panel"),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.fillMaxSize().padding(8.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(strings.extractText, style = MaterialTheme.typography.titleSmall)
                Row(verticalAlignment = Alignment.Top) {
                    // Copy all is disabled while there are no lines.
                    TextButton(
                        onClick = { state.mediaViewerCopyAllExtracted() },
                        enabled = panel.lines.isNotEmpty(),
                    ) { Text(strings.copyAll) }
                    TextButton(onClick = { state.mediaViewerCloseExtractPanel() }) {
                        Text(strings.close)
                    }
                }
            }
            when {
                panel.loading -> Text(strings.recognizing)
                panel.empty -> Text(strings.noText)
                else -> SelectionContainer {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(panel.lines) { line ->
                            Text(
                                line,
                                modifier = Modifier.padding(vertical = 2.dp).testTag("image-tools-extract-line"),
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Resumable forward picker
// ---------------------------------------------------------------------------

@Composable
private fun ForwardPicker(
    state: DesktopChatState,
    picker: ForwardPickerState,
    strings: DesktopImageToolsStrings,
    modifier: Modifier,
) {
    // The lookup is rebuilt on each recomposition from the loaded chats. If chat ids repeat,
    // associate keeps the title of the last one.
    val candidates = state.forwardCandidates
    val lookup = state.chats.associate { it.chatId to it.displayTitle() }
    Surface(
        modifier = modifier
            .width(380.dp)
            .height(520.dp)
            .testTag("image-tools-forward-picker"),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp,
    ) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Text(strings.forwardTitle, style = MaterialTheme.typography.titleMedium)
            val outcome = picker.outcome
            // Once an outcome exists, the result report replaces the search form. The picker then
            // offers only retry (when allowed) and close.
            if (outcome != null) {
                // Result report: per-target rows and Retry failed.
                when (outcome) {
                    is ForwardOutcome.Rejected -> Text(forwardRejectText(outcome.reason, strings))
                    is ForwardOutcome.PerTarget -> LazyColumn(modifier = Modifier.weight(1f)) {
                        items(outcome.results) { row ->
                            Text(
                                "${lookup[row.chatId] ?: row.chatId} — ${forwardTargetText(row.outcome, strings)}",
                                fontSize = 12.sp,
                                modifier = Modifier.padding(vertical = 2.dp),
                            )
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Retry failed appears only when forwardOutcomeCanRetry allows it. Its label
                    // comes from the forward strings rather than the image-tools strings.
                    if (forwardOutcomeCanRetry(outcome)) {
                        TextButton(onClick = { state.mediaViewerRetryForward() }) {
                            Text(desktopForwardStrings(state.accountPreferences?.uiLanguage).retryFailed)
                        }
                    }
                    TextButton(onClick = { state.mediaViewerCloseForward() }) { Text(strings.close) }
                }
            } else {
                OutlinedTextField(
                    value = picker.query,
                    onValueChange = { state.mediaViewerForwardQuery(it) },
                    label = { Text(strings.searchChats) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // When the limit flag is set, the limit notice replaces the selected count.
                Text(
                    if (picker.limitHit) strings.forwardLimit
                    else strings.selectedCount(picker.selected.size),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Rows are keyed by chat id, so rows keep their identity as load more grows
                    // the list. The checkbox state is derived from picker.selected, and a click
                    // only asks the state to toggle it.
                    items(candidates, key = { it.chatId }) { candidate ->
                        val checked = candidate.chatId in picker.selected
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = checked,
                                onCheckedChange = {
                                    state.mediaViewerForwardToggle(candidate.chatId)
                                },
                            )
                            Column(Modifier.fillMaxWidth()) {
                                Text(candidate.displayTitle())
                            }
                        }
                    }
                    // The load-more entry is appended after all candidates, and only while more
                    // chats may exist.
                    if (state.chatsMayHaveMore) {
                        item {
                            TextButton(onClick = { state.loadMoreChats() }) {
                                Text(strings.loadMoreChats)
                            }
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Cancel is disabled while a send is in progress.
                    TextButton(
                        onClick = { state.mediaViewerCloseForward() },
                        enabled = !picker.sending,
                    ) { Text(strings.cancel) }
                    // Send needs at least one selected chat and no send in progress. Its label
                    // switches to the sending text during the send.
                    TextButton(
                        onClick = { state.mediaViewerForward() },
                        enabled = !picker.sending && picker.selected.isNotEmpty(),
                    ) {
                        Text(if (picker.sending) strings.sending else strings.send)
                    }
                }
            }
        }
    }
}
