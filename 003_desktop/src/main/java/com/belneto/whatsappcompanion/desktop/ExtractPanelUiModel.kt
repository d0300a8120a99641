/*
 * Panel state whose defaults give a hidden, idle panel with no lines.
 */
package com.belneto.whatsappcompanion.desktop

data class ExtractPanelUiModel(
    val visible: Boolean = false,
    val loading: Boolean = false,
    val empty: Boolean = false,
    val lines: List<String> = emptyList(),
)
