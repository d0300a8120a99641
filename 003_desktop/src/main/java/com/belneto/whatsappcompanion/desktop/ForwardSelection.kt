/*
 * Chosen target chat ids in list order, plus a limit-hit flag.
 */
package com.belneto.whatsappcompanion.desktop

data class ForwardSelection(
    val selected: List<String>,
    val limitHit: Boolean,
)
