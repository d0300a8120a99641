/*
 * Renders a single horizontally scrolling row of media viewer controls and reports every action
 * through caller-supplied callbacks. The caller owns all viewer state, so each change arrives back
 * here as new parameters. The flags isVideo, singleItem, canEdit and showContinue decide which
 * controls appear. exportBusy disables the export-type actions. The only local state is whether
 * the overflow menu is expanded.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Composable toolbar that lays out the viewer's controls and its more-options menu.
@Composable
private fun MediaViewerToolbar(
    counter: String,
    isVideo: Boolean,
    alwaysOnTop: Boolean,
    onAlwaysOnTop: () -> Unit,
    singleItem: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onGrid: () -> Unit,
    onZoomOut: () -> Unit,
    onZoomIn: () -> Unit,
    onOneToOne: () -> Unit,
    onRotate: () -> Unit,
    onSaveAs: () -> Unit,
    exportBusy: Boolean,
    onCopy: () -> Unit,
    onPrint: () -> Unit,
    onOpenWithSystem: () -> Unit,
    onLocate: () -> Unit,
    canEdit: Boolean,
    onEdit: () -> Unit,
    editLabel: String,
    extraMoreItems: List<MediaViewerMoreItem>,
    showContinue: Boolean,
    onContinueSearch: () -> Unit,
    continueLabel: String,
    strings: DesktopMediaViewerStrings
) {
    // Remembered across recompositions so the menu stays open while parameters change. Every menu
    // item resets it to false before running its callback, so the menu closes even if the callback
    // triggers further UI.
    var moreOpen by remember { mutableStateOf(false) }
    // The horizontal scroll lets the row overflow a narrow window without clipping buttons, since
    // the number of visible buttons varies with the flags.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(counter, modifier = Modifier.padding(horizontal = 8.dp))
        TextButton(onAlwaysOnTop) {
            // The label only mirrors the alwaysOnTop parameter. The toggle takes effect only when
            // the caller flips the value and recomposes.
            Text(if (alwaysOnTop) strings.alwaysOnTopOn else strings.alwaysOnTopOff)
        }
        // Navigation and the grid are omitted when there is nothing to step through.
        if (!singleItem) {
            TextButton(onPrevious) { Text(strings.previous) }
            TextButton(onNext) { Text(strings.next) }
            TextButton(onGrid) { Text(strings.grid) }
        }
        // Zoom, 1:1 and rotate apply only to still images, so videos hide them.
        if (!isVideo) {
            TextButton(onZoomOut) { Text(strings.zoomOut) }
            TextButton(onZoomIn) { Text(strings.zoomIn) }
            TextButton(onOneToOne) { Text(strings.oneToOne) }
            TextButton(onRotate) { Text(strings.rotate) }
        }
        // Save As stays visible but is disabled while an export runs, which guards against
        // overlapping exports.
        TextButton(onSaveAs, enabled = !exportBusy) { Text(strings.saveAs) }
        Box {
            TextButton({ moreOpen = true }) { Text(strings.more) }
            DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                // Copy and Print are likewise offered only for non-video media.
                if (!isVideo) {
                    DropdownMenuItem(
                        text = { Text(strings.copy) },
                        onClick = {
                            moreOpen = false
                            onCopy()
                        }
                    )
                    DropdownMenuItem(
                        text = { Text(strings.print) },
                        onClick = {
                            moreOpen = false
                            onPrint()
                        }
                    )
                }
                DropdownMenuItem(
                    text = { Text(strings.openWithSystem) },
                    onClick = {
                        moreOpen = false
                        onOpenWithSystem()
                    }
                )
                DropdownMenuItem(
                    text = { Text(strings.locate) },
                    onClick = {
                        moreOpen = false
                        onLocate()
                    }
                )
                // Edit appears only when canEdit is true and shares the exportBusy lock with Save
                // As.
                if (canEdit) {
                    DropdownMenuItem(
                        text = { Text(editLabel) },
                        enabled = !exportBusy,
                        onClick = {
                            moreOpen = false
                            onEdit()
                        }
                    )
                }
                extraMoreItems.forEach { item ->
                    val enabled = item.enabled ?: !exportBusy
                    DropdownMenuItem(
                        text = { Text(item.label) },
                        enabled = enabled,
                        onClick = {
                            moreOpen = false
                            item.onClick()
                        }
                    )
                }
            }
        }
        // The continue-search button is appended last, after the overflow menu, and only when
        // requested.
        if (showContinue) {
            TextButton(onContinueSearch) { Text(continueLabel) }
        }
    }
}
