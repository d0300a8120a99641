/*
 * Defines five video-save outcomes as singleton data objects.
 */
package com.belneto.whatsappcompanion.desktop

/**
 * Sealed, so a when over these outcomes can be exhaustive without else.
 */
internal sealed interface VideoSaveResult {
    data object Saved : VideoSaveResult
    data object Cancelled : VideoSaveResult
    data object Gone : VideoSaveResult
    data object Unknown : VideoSaveResult
    data object Failed : VideoSaveResult
}
