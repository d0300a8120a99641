/*
 * Adapts a two-argument key function to index lookups by first fetching items[index].
 */
package com.belneto.whatsappcompanion.desktop

private class ConversationPanelItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(index, items[index])
}
