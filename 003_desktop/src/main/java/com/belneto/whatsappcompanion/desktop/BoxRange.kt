package com.belneto.whatsappcompanion.desktop

/**
 * Visible only in this file; offsets are Long, so values beyond Int range fit.
 */
private data class BoxRange(val type: String, val headerStart: Long, val payloadStart: Long, val end: Long)
