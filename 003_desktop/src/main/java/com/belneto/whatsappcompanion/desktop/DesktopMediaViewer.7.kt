package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The ⋮ dropdown menu content for the viewer toolbar. Every item runs its action and then
 * closes the menu.
 */
@Composable
private fun ColumnScope.MediaViewerMoreMenuItems(
    isVideo: Boolean,
    onCopy: () -> Unit,
    onPrint: () -> Unit,
    onOpenWithSystem: () -> Unit,
    onLocate: () -> Unit,
    canEdit: Boolean,
    onEdit: () -> Unit,
    exportBusy: Boolean,
    extraMoreItems: List<Pair<String, () -> Unit>>,
    strings: DesktopMediaViewerStrings,
    moreOpen: MutableState<Boolean>,
    editLabel: String,
) {
    // Copy and Print are offered only for non-video media; open, locate, edit and extra items are
    // shown for both.
    if (!isVideo) {
        // Each click handler is remembered and rebuilt only when its action changes, and always
        // closes the menu after running the action.
        DropdownMenuItem(
            text = { Text(strings.copy) },
            onClick = remember(onCopy) { { onCopy(); moreOpen.value = false } },
        )
        DropdownMenuItem(
            text = { Text(strings.print) },
            onClick = remember(onPrint) { { onPrint(); moreOpen.value = false } },
        )
    }
    DropdownMenuItem(
        text = { Text(strings.openWithSystem) },
        onClick = remember(onOpenWithSystem) { { onOpenWithSystem(); moreOpen.value = false } },
    )
    DropdownMenuItem(
        text = { Text(strings.locate) },
        onClick = remember(onLocate) { { onLocate(); moreOpen.value = false } },
    )
    // Edit stays visible but disabled while an export is running, so it cannot start then.
    if (canEdit) {
        DropdownMenuItem(
            text = { Text(editLabel) },
            onClick = remember(onEdit) { { onEdit(); moreOpen.value = false } },
            enabled = !exportBusy,
        )
    }
    // Caller-supplied items follow the built-in ones in list order.
    extraMoreItems.forEach { (label, action) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = remember(action) { { action(); moreOpen.value = false } },
        )
    }
}

@Composable
private fun RowScope.AlwaysOnTopLabel(alwaysOnTop: Boolean, strings: DesktopMediaViewerStrings) {
    // A trailing asterisk marks that always-on-top is currently on.
    Text(if (alwaysOnTop) "${strings.alwaysOnTop} *" else strings.alwaysOnTop)
}

@Composable
private fun RowScope.PreviousLabel(strings: DesktopMediaViewerStrings) {
    Text(strings.previous)
}

@Composable
private fun RowScope.NextLabel(strings: DesktopMediaViewerStrings) {
    Text(strings.next)
}

@Composable
private fun RowScope.GridLabel(strings: DesktopMediaViewerStrings) {
    Text(strings.grid)
}

@Composable
private fun RowScope.ZoomOutLabel(strings: DesktopMediaViewerStrings) {
    Text(strings.zoomOut)
}
