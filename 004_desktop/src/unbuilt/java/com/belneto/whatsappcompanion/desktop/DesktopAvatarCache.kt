/*
 * Keeps avatar bitmaps in memory by URL and runs at most one load per URL at a time. getOrLoad
 * checks the cache, then under the object's lock either joins an in-flight Deferred or starts one
 * on a shared IO scope. A finished load stores a non-null result and removes its own in-flight
 * entry. clear empties both maps and cancels pending loads.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive

/**
 * Access-ordered avatar cache holding at most [MAX] bitmaps.
 * De-duplicates concurrent loads for the same URL using one SupervisorJob scope.
 */
object DesktopAvatarCache {
    private const val MAX = 96
    private val loadScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Access order moves each read entry to the end, so adding a 97th entry evicts the least
     * recently used one.
     */
    private val cache = object : LinkedHashMap<String, ImageBitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, ImageBitmap>): Boolean = size > MAX
    }
    private val inFlight = mutableMapOf<String, Deferred<ImageBitmap?>>()

    @Synchronized
    fun get(avatarUrl: String): ImageBitmap? = cache[avatarUrl]

    @Synchronized
    fun put(avatarUrl: String, bitmap: ImageBitmap) {
        cache[avatarUrl] = bitmap
    }

    /**
     * Returns the cached bitmap immediately, or loads once per [avatarUrl] using [loader].
     * Concurrent callers await the same deferred.
     */
    suspend fun getOrLoad(avatarUrl: String, loader: suspend () -> ImageBitmap?): ImageBitmap? {
        get(avatarUrl)?.let { return it }
        val deferred = synchronized(this) {
            // Re-checks under the lock because a load may have finished since the unlocked check.
            cache[avatarUrl]?.let { return it }
            inFlight[avatarUrl] ?: loadScope.async {
                val loaded = loader()
                // Stops a load cancelled by clear before it can cache its result.
                coroutineContext.ensureActive()
                loaded?.let { put(avatarUrl, it) }
                loaded
            }.also { created ->
                inFlight[avatarUrl] = created
                created.invokeOnCompletion {
                    synchronized(DesktopAvatarCache) {
                        // The identity check keeps an old load from removing a newer one started
                        // after clear.
                        if (inFlight[avatarUrl] === created) inFlight.remove(avatarUrl)
                    }
                }
            }
        }
        return deferred.await()
    }

    fun clear() {
        val pending = synchronized(this) {
            cache.clear()
            inFlight.values.toList().also { inFlight.clear() }
        }
        // Cancelling happens outside the lock, and any caller awaiting these loads gets a
        // CancellationException.
        pending.forEach { it.cancel() }
    }
}
