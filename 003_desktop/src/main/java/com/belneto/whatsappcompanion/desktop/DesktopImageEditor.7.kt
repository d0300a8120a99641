package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The editor's tool bar: a scrollable row of tool buttons with rotate, undo and redo,
 * and a second row with the options of the current tool.
 */
@Composable
private fun EditorToolbarContent(
    strings: DesktopImageEditorStrings,
    enabled: Boolean,
    state: DesktopChatState,
    editor: MediaImageEditorUi,
    tool: MutableState<EditorTool>,
    colorIndex: MutableState<Int>,
    brushIndex: MutableState<Int>,
    textIndex: MutableState<Int>,
    mosaicIndex: MutableState<Int>,
    keepRatio: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxWidth().padding(4.dp)) {
        // Each row has its own scroll state, so on a narrow window every button can still be
        // reached and scrolling one row leaves the other where it is.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ToolButton(strings.move, currentTool(tool) == EditorTool.Move, enabled) {
                setTool(tool, EditorTool.Move)
            }
            ToolButton(strings.brush, currentTool(tool) == EditorTool.Brush, enabled) {
                setTool(tool, EditorTool.Brush)
            }
            ToolButton(strings.text, currentTool(tool) == EditorTool.Text, enabled) {
                setTool(tool, EditorTool.Text)
            }
            ToolButton(strings.mosaic, currentTool(tool) == EditorTool.Mosaic, enabled) {
                setTool(tool, EditorTool.Mosaic)
            }
            ToolButton(strings.crop, currentTool(tool) == EditorTool.Crop, enabled) {
                setTool(tool, EditorTool.Crop)
            }
            // Rotation is applied to the image at once as an edit step. It does not change the
            // selected tool.
            TextButton(onClick = { mediaEditorApply(state, EditOp.Rotate90) }, enabled = enabled) {
                Text(rotateLabel(strings))
            }
            // Undo and redo need both the toolbar to be enabled and the history to allow the step.
            TextButton(
                onClick = { mediaEditorUndo(state) },
                enabled = enabled && editor.history.canUndo,
            ) { Text(undoLabel(strings)) }
            TextButton(
                onClick = { mediaEditorRedo(state) },
                enabled = enabled && editor.history.canRedo,
            ) { Text(redoLabel(strings)) }
        }
        // The options row follows the current tool. Move has no options, so this row is empty
        // then.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Brush and text share one palette and one selected colour, so a colour picked for one
            // stays selected when switching to the other.
            if (currentTool(tool) == EditorTool.Brush || currentTool(tool) == EditorTool.Text) {
                EDITOR_COLORS.forEachIndexed { i, c ->
                    Box(
                        Modifier.size(22.dp)
                            .background(androidx.compose.ui.graphics.Color(c))
                            .border(
                                width = if (i == selectedColorIndex(colorIndex)) 3.dp else 1.dp,
                                color = if (i == selectedColorIndex(colorIndex)) {
                                    // A thick highlighted border marks the selected swatch. The
                                    // others get a thin gray border.
                                    androidx.compose.ui.graphics.Color(0xFF1E88E5)
                                } else {
                                    androidx.compose.ui.graphics.Color.Gray
                                },
                            )
                            .clickable { selectColor(i, colorIndex) },
                    )
                }
            }
            // Brush and mosaic both offer three sizes, indexed 0 to 2, but each keeps its own
            // selection.
            if (currentTool(tool) == EditorTool.Brush) {
                listOf("S", "M", "L").forEachIndexed { i, label ->
                    ToolButton(label, selectedBrushIndex(brushIndex) == i, enabled) {
                        selectBrush(i, brushIndex)
                    }
                }
            }
            if (currentTool(tool) == EditorTool.Text) {
                // Size chips are numbered from 1; the selected index is zero-based.
                (1..EDITOR_TEXT_SIZE_FACTORS.size).forEach { level ->
                    val chip = "A$level"
                    ToolButton(chip, selectedTextIndex(textIndex) == level - 1, enabled) {
                        selectTextSize(level, textIndex)
                    }
                }
            }
            if (currentTool(tool) == EditorTool.Mosaic) {
                listOf("S", "M", "L").forEachIndexed { i, label ->
                    ToolButton(label, selectedMosaicIndex(mosaicIndex) == i, enabled) {
                        selectMosaic(i, mosaicIndex)
                    }
                }
            }
            if (currentTool(tool) == EditorTool.Crop) {
                // Each click flips the current keep-ratio setting.
                ToolButton(strings.keepRatio, isKeepRatio(keepRatio), enabled) {
                    setKeepRatio(keepRatio, !isKeepRatio(keepRatio))
                }
            }
        }
    }
}
