package com.belneto.whatsappcompanion.desktop

/** Chronological key: time first, then page and index within the page, both in reverse. */
data class MediaSortKey(val timeMillis: Long, val order: ServerOrder) : Comparable<MediaSortKey> {
    override fun compareTo(other: MediaSortKey): Int {
        val time = timeMillis.compareTo(other.timeMillis)
        if (time != 0) return time
        // Page and index compare in reverse, so at equal time a higher page or index sorts
        // earlier.
        val page = other.order.page.compareTo(order.page)
        if (page != 0) return page
        return other.order.indexInPage.compareTo(order.indexInPage)
    }
}
