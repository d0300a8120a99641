/*
 * Pairs a total size in bytes with a count of media items.
 */
package com.belneto.whatsappcompanion.desktop

data class MediaUsage(val bytes: Long, val count: Int)
