/*
 * Fetches missing media for the loaded messages into the local store, then evicts old files and
 * refreshes the usage totals.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun fetchMissingMediaAndEvict(
    state: DesktopChatState,
    scope: CoroutineScope,
    mediaUsage: MutableState<MediaUsage>,
) {
    // Returns without fetching, evicting or refreshing when no auth config is set.
    val config = state.authConfig ?: return
    state.messages.forEach { message ->
        val media = message.media ?: return@forEach
        // Only prefetch server-available media that is neither view-once, audio nor video
        if (!message.isViewOnce && media.type != "audio" && media.type != "video" && media.url != null && media.availableOnServer) {
            // A blank type is looked up under the suffix "attachment".
            val suffix = media.type.ifBlank { "attachment" }
            // Fetching happens only when no local file exists, so repeated runs skip media already
            // stored.
            if (DesktopMediaStore.getLocalFile(message.messageId, suffix) == null) {
                DesktopMediaStore.fetchAndStore(config, message)
            }
        }
    }
    // Eviction runs after the loop even when nothing was fetched.
    DesktopMediaStore.evictOldFiles()
    refreshMediaUsage(scope, mediaUsage)
}
