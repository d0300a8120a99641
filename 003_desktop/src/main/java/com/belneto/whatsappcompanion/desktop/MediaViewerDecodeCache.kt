/*
 * Holds decoded viewer images under their message id; every member locks the same instance, so
 * put, retain, clear and snapshot never interleave.
 */
package com.belneto.whatsappcompanion.desktop

/** Decoded viewer images keyed by message id. */
class MediaViewerDecodeCache {
    /**
     * Insertion-ordered map; putting an existing id replaces its image in place.
     */
    private val entries = linkedMapOf<String, DecodedViewerImage>()

    @Synchronized
    operator fun get(messageId: String): DecodedViewerImage? = entries[messageId]

    @Synchronized
    fun put(image: DecodedViewerImage) { entries[image.messageId] = image }

    @Synchronized
    fun retain(keep: Set<String>) { entries.keys.retainAll(keep) }

    @Synchronized
    fun clear() { entries.clear() }

    /** Copy of the current entries. */
    @Synchronized
    fun snapshot(): Map<String, DecodedViewerImage> = entries.toMap()

    @get:Synchronized
    val size: Int get() = entries.size
}
