package com.belneto.whatsappcompanion.desktop

/** A key lambda reading its item out of a list by index. */
private class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Index must lie within items; an out-of-range index throws from the list.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
