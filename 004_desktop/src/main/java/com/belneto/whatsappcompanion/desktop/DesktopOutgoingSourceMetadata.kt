/*
 * Pairs a message's stored source text with its edited flag.
 */
package com.belneto.whatsappcompanion.desktop

data class DesktopOutgoingSourceMetadata(
    val sourceText: String,
    val edited: Boolean,
)
