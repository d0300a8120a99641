/*
 * Maps an index to its item's content type; bad indexes throw.
 */
package com.belneto.whatsappcompanion.desktop

class ForwardPickerContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
