/*
 * Holds overlay display flags and labels. By default the overlay is hidden, not loading, not empty
 * and has no items.
 */
package com.belneto.whatsappcompanion.desktop

data class OverlayUiModel(
    val visible: Boolean = false,
    val loading: Boolean = false,
    val empty: Boolean = false,
    val items: List<OverlayLabel> = emptyList()
) {
    /**
     * Gives the item texts in item order, recomputed on every access.
     */
    val labels: List<String>
        get() = items.map { it.text }
}
