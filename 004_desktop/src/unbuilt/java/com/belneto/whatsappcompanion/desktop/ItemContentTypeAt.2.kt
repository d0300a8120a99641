/*
 * Turns a per-item content-type selector into a lookup by index into a fixed list.
 */
package com.belneto.whatsappcompanion.desktop

class ItemContentTypeAt(
    private val contentTypeSelector: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentTypeSelector(items[index])
    }
}
