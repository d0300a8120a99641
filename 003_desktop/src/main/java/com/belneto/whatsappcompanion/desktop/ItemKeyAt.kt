/*
 * Turns an index into a key by looking up the item in items and applying key.
 */
package com.belneto.whatsappcompanion.desktop

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
