/*
 * Turns an item-to-key function into an index-to-key function over items.
 */
package com.belneto.whatsappcompanion.desktop

private class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items.get(index))
}
