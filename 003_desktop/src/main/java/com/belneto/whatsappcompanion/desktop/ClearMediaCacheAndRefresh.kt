/*
 * Wipes stored media, clears the in-memory cache, then refreshes the usage figures held in the
 * given state.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearMediaCacheAndRefresh(
    scope: CoroutineScope,
    mediaUsage: MutableState<MediaUsage>,
) {
    withContext(Dispatchers.IO) { DesktopMediaStore.clear() }
    DesktopMediaCache.clear()
    // Usage is refreshed last so it reflects the emptied store.
    refreshMediaUsage(scope, mediaUsage)
}
