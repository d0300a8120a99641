/*
 * Keeps up to 64 decoded images by key, and every method synchronizes on this object.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.ImageBitmap

/** A tiny in-memory LRU of decoded images, keyed by string. */
object DesktopMediaCache {
    private const val MAX = 64
    /**
     * Access order makes reads refresh a key, so a 65th put evicts the least recently used entry.
     */
    private val cache = object : LinkedHashMap<String, ImageBitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>): Boolean = size > MAX
    }
    @Synchronized
    fun get(key: String): ImageBitmap? = cache[key]
    @Synchronized
    fun put(key: String, bmp: ImageBitmap) { cache[key] = bmp }
    @Synchronized
    fun clear() { cache.clear() }
}
