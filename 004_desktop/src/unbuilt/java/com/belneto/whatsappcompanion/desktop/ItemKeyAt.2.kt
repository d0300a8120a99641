/*
 * Turns a per-item key selector into a lookup by index into the given list.
 */
package com.belneto.whatsappcompanion.desktop

class ItemKeyAt(
    private val keySelector: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return keySelector(items[index])
    }
}
