/*
 * Runs DesktopMediaStore.evictOldFiles before refreshMediaUsage, so the usage state is refreshed
 * only after eviction returns.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun evictAndRefreshMediaUsage(scope: CoroutineScope, mediaUsage: MutableState<MediaUsage>, ) {
    DesktopMediaStore.evictOldFiles()
    refreshMediaUsage(scope, mediaUsage)
}
