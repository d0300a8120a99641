/*
 * Suspends the calling coroutine for delayMillis without blocking its thread; zero or negative
 * values return immediately.
 */
package com.belneto.whatsappcompanion.desktop

import kotlinx.coroutines.delay

internal suspend fun askQaDelay(delayMillis: Long) {
    delay(delayMillis)
}
