package com.belneto.whatsappcompanion.desktop

/**
 * An MP4 box read by DesktopVideoRotation.kt; offsets are Long, so values beyond Int range fit.
 */
internal data class BoxRange(val type: String, val headerStart: Long, val payloadStart: Long, val end: Long)
