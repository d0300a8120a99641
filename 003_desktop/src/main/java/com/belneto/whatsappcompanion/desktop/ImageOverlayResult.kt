/*
 * Outcome of an image overlay: either the overlay blocks or an error.
 */
package com.belneto.whatsappcompanion.desktop

sealed interface ImageOverlayResult {
    data class Success(val blocks: List<OverlayBlock>) : ImageOverlayResult
    data class Failure(val error: OverlayError) : ImageOverlayResult
}
