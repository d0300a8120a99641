package com.belneto.whatsappcompanion.desktop

private class ItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Reads the item at the index, then reports no content type
    override fun invoke(index: Int): Any? {
        // An index outside the list still throws here, and every item shares one null type.
        items[index]
        return null
    }
}
