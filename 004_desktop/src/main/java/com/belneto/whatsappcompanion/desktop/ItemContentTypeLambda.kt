/*
 * Adapts an item-based content-type function into a lookup by index over items.
 */
package com.belneto.whatsappcompanion.desktop

private class ItemContentTypeLambda(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
