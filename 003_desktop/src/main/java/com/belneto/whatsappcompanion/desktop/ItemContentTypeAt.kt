/*
 * Turns an index into a content type by looking up the item and applying contentType; an
 * out-of-range index throws.
 */
package com.belneto.whatsappcompanion.desktop

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
