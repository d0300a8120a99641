/*
 * Pairs a text with a description of it, as one menu width candidate.
 */
package com.belneto.whatsappcompanion.desktop

internal data class MenuWidthCandidate(val description: String, val text: String)
