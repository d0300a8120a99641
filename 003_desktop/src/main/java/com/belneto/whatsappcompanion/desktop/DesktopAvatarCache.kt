package com.belneto.whatsappcompanion.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Session-scoped LRU memory cache of decoded contact avatars, keyed by avatar URL and holding
 * at most [MAX] entries.
 */
object DesktopAvatarCache {
    private const val MAX = 96

    // LRU by access order, guarded by `synchronized`.
    private val cache =
        object : LinkedHashMap<String, DesktopAvatarFrames>(16, 0.75f, true) {
            // Access order is on, so get() counts as a use. Eviction then drops the least recently
            // read avatar and keeps at most 96 entries.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DesktopAvatarFrames>): Boolean =
                size > MAX
        }

    // An in-flight load runs in its own scope and is shared by concurrent callers.
    // The cache stores completed frames only.
    private val loadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val inFlight = linkedMapOf<String, Deferred<DesktopAvatarFrames?>>()

    @Synchronized
    fun get(avatarUrl: String): DesktopAvatarFrames? = cache[avatarUrl]

    @Synchronized
    fun put(
        avatarUrl: String,
        frames: DesktopAvatarFrames,
    ) {
        cache[avatarUrl] = frames
    }

    /** Cache-aware load: hit returns immediately; concurrent callers share one in-flight decode. */
    suspend fun getOrLoad(
        avatarUrl: String,
        loader: suspend () -> DesktopAvatarFrames?,
    ): DesktopAvatarFrames? {
        get(avatarUrl)?.let { return it }
        val deferred =
            synchronized(this) {
                // Check again under the lock, since another caller's load may have finished after
                // the unlocked get.
                cache[avatarUrl]?.let { return it }
                inFlight.getOrPut(avatarUrl) {
                    loadScope
                        .async(start = CoroutineStart.LAZY) {
                            // The load runs in loadScope. Cancelling one waiting caller does not
                            // stop it; only clear() does.
                            val loaded = loader()
                            // A load cancelled by clear() must not repopulate the cache.
                            currentCoroutineContext().ensureActive()
                            // A null result is not cached, so a later call tries the load again.
                            loaded?.also { put(avatarUrl, it) }
                        }.also { created ->
                            created.invokeOnCompletion {
                                synchronized(this) {
                                    // Identity check: after clear(), a newer load for the same URL
                                    // may hold this key. Removing by key alone would drop that
                                    // newer load.
                                    if (inFlight[avatarUrl] === created) inFlight.remove(avatarUrl)
                                }
                            }
                        }
                }.also { it.start() }
            }
        // Waiting happens outside the lock. Waiters of a load cancelled by clear() get a
        // CancellationException.
        return deferred.await()
    }

    /** Drops all cached frames and cancels pending loads. */
    fun clear() {
        val toCancel: List<Deferred<DesktopAvatarFrames?>>
        synchronized(this) {
            cache.clear()
            toCancel = inFlight.values.toList()
            inFlight.clear()
        }
        // Pending loads are cancelled outside the lock.
        toCancel.forEach { it.cancel() }
    }
}
