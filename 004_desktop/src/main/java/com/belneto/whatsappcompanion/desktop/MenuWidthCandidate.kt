package com.belneto.whatsappcompanion.desktop

private data class MenuWidthCandidate(val description: String, val text: String)
