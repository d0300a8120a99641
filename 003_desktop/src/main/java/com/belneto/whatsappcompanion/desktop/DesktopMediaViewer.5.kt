package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.ChatMessage

// Content of the media viewer window: the toolbar, the notices, the context menu
// actions, the optional thumbnail grid and the image tools layer.
@Composable
private fun DesktopMediaViewerPane(
    strings: DesktopMediaViewerStrings,
    current: ChatMessage,
    isVideo: Boolean,
    list: List<ChatMessage>,
    index: Int,
    count: Int,
    state: DesktopChatState,
    density: Float,
    ui: MediaViewerUi,
    editorStrings: DesktopImageEditorStrings,
    imageToolItems: List<Pair<String, () -> Unit>>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // The counter is 1-based: index 0 of 5 items shows as counter(1, 5).
        MediaViewerToolbar(
            strings = strings,
            counter = strings.counter(index + 1, count),
            singleItem = ui.singleItem,
            isVideo = isVideo,
            alwaysOnTop = ui.alwaysOnTop,
            exportActive = ui.exportBusy,
            onToggleAlwaysOnTop = state::mediaViewerToggleAlwaysOnTop,
            onStepOlder = { state.mediaViewerStepOlder() },
            onStepNewer = { state.mediaViewerStepNewer() },
            onToggleGrid = { state.mediaViewerToggleGrid() },
            onFit = state::mediaViewerFit,
            onResetTransform = state::mediaViewerResetTransform,
            onOneToOne = { state.mediaViewerOneToOne(density) },
            onRotate = state::mediaViewerRotate,
            onSaveAs = state::mediaViewerSaveAs,
            onCopy = state::mediaViewerCopy,
            onPrint = state::mediaViewerPrint,
            onOpenSystem = state::mediaViewerOpenWithSystem,
            onLocate = state::mediaViewerLocateInChat,
            canEdit = state.mediaViewerCanEdit(),
            editLabel = editorStrings.edit,
            onEdit = state::mediaViewerOpenEditor,
            onContinueSearch = {
                when (ui.fetchStatus) {
                    // Only a page-limit stop resumes the search; a failed fetch or a cursor that
                    // did not move is retried by stepping older again. Any other status does
                    // nothing, and the button is hidden then.
                    OlderFetchStatus.PageLimitReached -> state.mediaViewerContinueSearch()
                    OlderFetchStatus.Failed,
                    OlderFetchStatus.CursorDidNotAdvance -> state.mediaViewerStepOlder()
                    else -> Unit
                }
            },
            showContinue = ui.fetchStatus == OlderFetchStatus.PageLimitReached ||
                ui.fetchStatus == OlderFetchStatus.Failed ||
                ui.fetchStatus == OlderFetchStatus.CursorDidNotAdvance,
            continueLabel = when (ui.fetchStatus) {
                // The label follows the same three statuses. The else branch only applies while
                // showContinue is false.
                OlderFetchStatus.PageLimitReached -> strings.continueSearch
                OlderFetchStatus.Failed -> strings.fetchFailed
                OlderFetchStatus.CursorDidNotAdvance -> strings.cursorDidNotAdvance
                else -> strings.continueSearch
            },
            imageToolItems = imageToolItems,
        )

        // A notice line appears only when the text is non-null. The language is null when
        // accountPreferences is null.
        mediaViewerNoticeText(ui.notice, state.accountPreferences?.uiLanguage)?.let { notice ->
            Text(notice, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = Color.White)
        }
        mediaEditorNoticeText(ui.editor.closedNotice, state.accountPreferences?.uiLanguage)?.let { notice ->
            Text(notice, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = Color.White)
        }

        // weight(1f) gives this area all the height left below the toolbar and notices.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            val canEdit = state.mediaViewerCanEdit()
            // These actions mirror the toolbar. Copy and print are offered only for images, and
            // the list is rebuilt on every recomposition, so canEdit stays current.
            val actions = buildList {
                if (!isVideo) add(ContextMenuItem(strings.copy) { state.mediaViewerCopy() })
                add(ContextMenuItem(strings.saveAs) { state.mediaViewerSaveAs() })
                if (!isVideo) add(ContextMenuItem(strings.print) { state.mediaViewerPrint() })
                add(ContextMenuItem(strings.openWithSystem) { state.mediaViewerOpenWithSystem() })
                add(ContextMenuItem(strings.locateInChat) { state.mediaViewerLocateInChat() })
                if (canEdit) add(ContextMenuItem(editorStrings.edit) { state.mediaViewerOpenEditor() })
                // The image tool entries are the same ones passed to the toolbar, added after the
                // built-in actions.
                imageToolItems.forEach { (label, action) -> add(ContextMenuItem(label, action)) }
            }
            ContextMenuArea(items = { actions }) {
                mediaViewerContextContent(isVideo, current, state, density)
            }

            // Thumbnail grid.
            if (ui.showGrid && !ui.singleItem) {
                // The grid is shown only when it is toggled on and the viewer has more than one
                // item.
                MediaViewerGrid(
                    messages = list,
                    config = state.authConfig,
                    onSelect = state::mediaViewerSelectRef,
                )
            }

            // Declared last in the Box, so the tools layer is drawn above the media and the grid.
            ImageToolsLayer(state, density)
        }
    }
}
