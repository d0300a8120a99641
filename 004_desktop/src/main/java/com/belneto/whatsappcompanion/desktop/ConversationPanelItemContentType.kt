/*
 * Supplies a content type for each lazy-list index, always null, after reading items[index].
 */
package com.belneto.whatsappcompanion.desktop

private class ConversationPanelItemContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        // Items carry no content type.
        return null
    }
}
