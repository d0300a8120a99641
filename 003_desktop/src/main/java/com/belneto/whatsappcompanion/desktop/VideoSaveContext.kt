/*
 * Carries the chat name and an optional UI language for saving a video.
 */
package com.belneto.whatsappcompanion.desktop

internal data class VideoSaveContext(
    val chatName: String,
    val uiLanguage: String?,
)
