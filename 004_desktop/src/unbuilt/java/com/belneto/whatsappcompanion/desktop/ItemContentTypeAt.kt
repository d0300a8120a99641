/*
 * Maps a list index to the content type of the item at that index.
 */
package com.belneto.whatsappcompanion.desktop

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
