/*
 * Turns a per-item key function into one taking an index into the list.
 */
package com.belneto.whatsappcompanion.desktop

internal class AiChannelItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
